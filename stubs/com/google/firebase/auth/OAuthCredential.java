// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): the OAuth 1.0 token and secret
// that a provider hands back.
package com.google.firebase.auth;

public class OAuthCredential extends AuthCredential {
    private final String mAccessToken;
    private final String mSecret;

    OAuthCredential(String accessToken, String secret) {
        mAccessToken = accessToken;
        mSecret = secret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getSecret() {
        return mSecret;
    }
}
