// Stand-in for the AWS SDK for Android (Mobile Analytics is not reachable here).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
