// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): names the provider to sign in
// with; this host's sign-in serves any provider alike.
package com.google.firebase.auth;

public class OAuthProvider {
    public static Builder newBuilder(String providerId) {
        return new Builder();
    }

    public static class Builder {
        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }
}
