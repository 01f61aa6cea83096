// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): the outcome of a sign-in.
package com.google.firebase.auth;

public class AuthResult {
    private final AuthCredential mCredential;

    AuthResult(AuthCredential credential) {
        mCredential = credential;
    }

    public AuthCredential getCredential() {
        return mCredential;
    }
}
