// Stand-in for the AWS SDK for Android (Cognito is not reachable here): holds the identity pool
// and region that credentials would come from.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String mIdentityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return mIdentityPoolId;
    }
}
