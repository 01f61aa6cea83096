// Stand-in for the AWS SDK for Android (Cognito Sync is not reachable here): a record changed both
// here and remotely. Nothing else writes to this host's datasets, so none arises.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
}
