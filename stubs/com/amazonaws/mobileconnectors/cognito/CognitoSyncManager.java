// Stand-in for the AWS SDK for Android (Cognito Sync is not reachable here): the datasets of one
// identity pool, shared by every manager of that pool in this process.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class CognitoSyncManager {
    private static final Map<String, Map<String, Dataset>> sPools = new HashMap<>();

    private final Map<String, Dataset> mDatasets;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        synchronized (sPools) {
            Map<String, Dataset> datasets = sPools.get(provider.getIdentityPoolId());
            if (datasets == null) {
                datasets = new HashMap<>();
                sPools.put(provider.getIdentityPoolId(), datasets);
            }
            mDatasets = datasets;
        }
    }

    public Dataset openOrCreateDataset(String datasetName) {
        synchronized (mDatasets) {
            Dataset dataset = mDatasets.get(datasetName);
            if (dataset == null) {
                dataset = new Dataset();
                mDatasets.put(datasetName, dataset);
            }
            return dataset;
        }
    }
}
