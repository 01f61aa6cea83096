/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: new registration tokens and the
 * data payload of each incoming message. No message is displayed, stored or forwarded.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class FIRMessagingService extends FirebaseMessagingService {
    private static final String TAG = FIRMessagingService.class.getSimpleName();

    // Override onNewToken to get new token here
    @Override
    public void onNewToken(@NonNull String token) {
        Logger.v(TAG, "Refreshed token: \n" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.v(TAG, "onMessageReceived");

        // Only the data payload is read; any notification part of the message is ignored here. An
        // empty payload logs nothing after the first line.
        Map<String, String> data = remoteMessage.getData();
        Set<String> keys = data.keySet();

        for (String key : keys) {
            Logger.v(TAG, "key: " + key + ", value: " + data.get(key));
        }
    }
}
