package jp.co.nordatra.neptune.nepkamijigenapp;

import android.os.SystemClock;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

/** Starts the app as Android does, for the tests: a fresh AppActivity as the main activity. */
final class Host {
    static ActivityController<AppActivity> controller;

    static AppActivity start() {
        GameStandIn.reset();
        MainichiComApplication.MainActivity = null;
        // A new process: no activity of the app has been resumed yet.
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "resumed", 0);
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "paused", 0);
        // The device's media player plays any file it is given, for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The user has granted the app's permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionActivity.uses_permissions);
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        return controller.get();
    }

    /**
     * Starts the app on Friday 11 January 2030, 08:00 in Japan, with the game's holiday table
     * loaded; Monday the 14th is Coming of Age Day (second Monday).
     */
    static AppActivity startWithHolidays() {
        AppActivity app = start();
        setNow(2030, 1, 11, 8, 0);
        AppNativeAndroid.AndroidNativeInitAppCall("holiday.json");
        return app;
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

    /** Runs the main looper until the game is told something starting with prefix; null after 5 s. */
    static String until(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String call = GameStandIn.await(prefix, 0);
            if (call != null) {
                return call;
            }
            Thread.sleep(25);
        }
        return null;
    }

    private Host() {
    }
}
