// Stand-in for the AWS SDK for Android (Mobile Analytics is not reachable here): an event type
// with its attributes and metrics.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String mEventType;
    private final Map<String, String> mAttributes = new HashMap<>();
    private final Map<String, Double> mMetrics = new HashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        mMetrics.put(name, value);
        return this;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Double getMetric(String name) {
        return mMetrics.get(name);
    }
}
