// Stand-in for the AWS SDK for Android (Cognito Sync is not reachable here): one key and value.
package com.amazonaws.mobileconnectors.cognito;

public class Record {
    private final String mKey;
    private final String mValue;

    Record(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
