// Stand-in for the AWS SDK for Android (Mobile Analytics is not reachable here): one manager per
// app ID, each with its event client.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();

    private final EventClient mEventClient = new EventClient();

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String identityPoolId) throws InitializationException {
        if (context == null || appId == null || identityPoolId == null) {
            throw new InitializationException("context, app ID and identity pool ID are required");
        }
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
