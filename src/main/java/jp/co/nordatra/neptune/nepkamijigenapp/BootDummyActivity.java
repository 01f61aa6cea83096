/*
 * Holds startup while the screen is locked: a timer checks once a second, starting at once, and on
 * the first unlocked check it opens AppActivity in a fresh task and closes itself.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Util;

public class BootDummyActivity extends AppCompatActivity {
    private static final String TAG = "BootDummyActivity";
    private Timer _timer = new Timer();

    private Activity _myActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _myActivity = this;

        // The task runs on the Timer's own thread. Cancelling the task stops further checks but
        // leaves the thread to onDestroy.
        _timer.scheduleAtFixedRate(new TimerTask() {
                                       @Override
                                       public void run() {
                                           if (!Util.isLockScreen(_myActivity)) {
                                               cancel();
                                               BootDummyActivity.this.startKamijigenActivity();
                                           }
                                       }
                                   }
                , 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Ends the timer's thread, which would otherwise keep polling and hold this activity.
        _timer.cancel();
        super.onDestroy();
    }

    private void startKamijigenActivity() {
        Intent intent = new Intent(getApplication(), AppActivity.class);
        // NEW_TASK together with CLEAR_TASK starts AppActivity as the root of a cleared task, so
        // this activity is not left behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }
}
