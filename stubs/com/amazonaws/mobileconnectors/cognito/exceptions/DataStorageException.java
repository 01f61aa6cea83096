// Stand-in for the AWS SDK for Android (Cognito Sync is not reachable here).
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {
    public DataStorageException(String message) {
        super(message);
    }
}
