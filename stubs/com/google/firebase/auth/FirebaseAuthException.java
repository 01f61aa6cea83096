// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): a sign-in error with its code.
package com.google.firebase.auth;

public class FirebaseAuthException extends RuntimeException {
    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}
