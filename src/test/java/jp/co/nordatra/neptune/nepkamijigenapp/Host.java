package jp.co.nordatra.neptune.nepkamijigenapp;

import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

/** Starts the app as Android does, for the tests: a fresh AppActivity as the main activity. */
final class Host {
    static AppActivity start() {
        GameStandIn.reset();
        MainichiComApplication.MainActivity = null;
        return Robolectric.buildActivity(AppActivity.class).create().start().resume().get();
    }

    /** Sets the device clock to a local time in Japan. */
    static long setNow(int year, int month, int day, int hour, int minute) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        return c.getTimeInMillis();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private Host() {
    }
}
