package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks which of the app's activities is in front. AlarmReceiver asks it whether the app is in
 * the foreground and, if so, which activity is showing.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static int resumed = 0;
    private static int paused = 0;
    private static String currentActivityName = "";

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
