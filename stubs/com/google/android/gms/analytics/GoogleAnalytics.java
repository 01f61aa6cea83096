// Stand-in for Google Analytics for Android (Play services, an AAR; the service is not reachable
// here): trackers read their tracking ID from the given res/xml config, hits wait in a local queue
// and dispatchLocalHits moves them to the dispatched list, where a test can read them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    final List<Map<String, String>> mQueued = new ArrayList<>();
    public final List<Map<String, String>> dispatched = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            String name = null;
            for (int e = parser.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlResourceParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (e == XmlResourceParser.TEXT && "ga_trackingId".equals(name)) {
                    trackingId = parser.getText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable tracker config " + configResId, e);
        }
        return new Tracker(this, trackingId);
    }

    public synchronized void dispatchLocalHits() {
        dispatched.addAll(mQueued);
        mQueued.clear();
    }
}
