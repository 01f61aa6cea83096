// Stand-in for Firebase Messaging's service (an AAR; the push service is not reachable here): a
// Service that hands the string extras of the intent that starts it to onMessageReceived as a
// RemoteMessage, or a "token" extra alone to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (extras.size() == 1 && extras.containsKey("token")) {
            onNewToken(extras.getString("token"));
        } else {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
