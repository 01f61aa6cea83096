// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): names the provider to sign in
// with.
package com.google.firebase.auth;

public class OAuthProvider {
    private final String mProviderId;

    private OAuthProvider(String providerId) {
        mProviderId = providerId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final String mProviderId;

        Builder(String providerId) {
            mProviderId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(mProviderId);
        }
    }
}
