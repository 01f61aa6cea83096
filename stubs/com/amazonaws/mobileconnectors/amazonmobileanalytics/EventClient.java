// Stand-in for the AWS SDK for Android (Mobile Analytics is not reachable here): recorded events
// wait until submitEvents moves them to the submitted list, where a test can read them.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> mRecorded = new ArrayList<>();
    public final List<AnalyticsEvent> submitted = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecorded.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(mRecorded);
        mRecorded.clear();
    }
}
