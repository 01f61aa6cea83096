// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): a credential from a provider.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
