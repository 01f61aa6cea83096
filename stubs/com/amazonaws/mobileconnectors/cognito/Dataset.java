// Stand-in for the AWS SDK for Android (Cognito Sync is not reachable here): a dataset whose
// records live in this host's store; synchronize hands the records changed since the last sync
// to onSuccess, as the service would after storing them.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataset {
    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    private final Map<String, String> mRecords = new HashMap<>();
    private final Map<String, String> mSynced = new HashMap<>();

    public synchronized void put(String key, String value) {
        mRecords.put(key, value);
    }

    /** The records the service holds after the last synchronize. */
    public synchronized Map<String, String> getAll() {
        return new HashMap<>(mSynced);
    }

    public void synchronize(SyncCallback callback) {
        List<Record> updated = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> e : mRecords.entrySet()) {
                if (!e.getValue().equals(mSynced.get(e.getKey()))) {
                    updated.add(new Record(e.getKey(), e.getValue()));
                }
            }
            mSynced.putAll(mRecords);
        }
        callback.onSuccess(this, updated);
    }
}
