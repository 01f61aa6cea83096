// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): a sign-in error with its code.
package com.google.firebase.auth;

public class FirebaseAuthException extends RuntimeException {
    private final String mErrorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
