// Stand-in for Firebase Auth (a sign-in service, not rebuilt here). A sign-in through a provider
// needs a running activity to show the provider's page: with one it completes and hands back a
// fresh OAuth credential; with none (null or finishing) it fails as the web sign-in would, and
// without a connected network it fails with a network error.
package com.google.firebase.auth;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private AuthResult mCurrent;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** No sign-in is left pending from an earlier activity in this host. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (activity == null || activity.isFinishing()) {
            return Task.forException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED",
                    "The web operation was canceled by the user."));
        }
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Task.forException(new FirebaseNetworkException("A network error has occurred."));
        }
        mCurrent = new AuthResult(new OAuthCredential(UUID.randomUUID().toString(),
                UUID.randomUUID().toString()));
        return Task.forResult(mCurrent);
    }

    public void signOut() {
        mCurrent = null;
    }
}
