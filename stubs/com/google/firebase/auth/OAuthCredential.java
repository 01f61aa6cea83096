// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): the OAuth 1.0 token and secret
// that a provider hands back.
package com.google.firebase.auth;

public class OAuthCredential extends AuthCredential {
    private final String mProvider;
    private final String mAccessToken;
    private final String mSecret;

    OAuthCredential(String provider, String accessToken, String secret) {
        mProvider = provider;
        mAccessToken = accessToken;
        mSecret = secret;
    }

    @Override
    public String getProvider() {
        return mProvider;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getSecret() {
        return mSecret;
    }
}
