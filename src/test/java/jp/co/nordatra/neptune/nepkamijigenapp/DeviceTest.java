/*
 * Exercises AppNativeAndroid's device calls under Robolectric. These cover voice slots with their
 * level meter, native and progress dialogs, schedules read from a test calendar provider, the
 * accelerometer, opening URLs, schemes and settings, and the permission flow through
 * PermissionActivity. What the game is told arrives as strings in GameStandIn.told, in sending
 * order. Work posted to the main looper is flushed with ShadowLooper.idleMainLooper before it is
 * checked. setUp starts an AppActivity through Host, and the accelerometer test tears it down
 * again through Host.controller.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;

/** Voice, dialogs, calendar, accelerometer, opening things, permissions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppActivity app;

    @Before
    public void setUp() {
        app = Host.start();
    }

    /**
     * Voice_Player is indexed by slot, and AndroidReleaseVoice empties the entry.
     */
    private static MyMediaPlayer player(int pno) {
        return MainichiComApplication.Voice_Player[pno];
    }

    @Test
    public void voicePlaysIsMeteredAndStopsItsOwnSlot() {
        // Each slot plays its own bytes, written to a per-slot file whose length matches the 3
        // bytes given.
        AppNativeAndroid.AndroidPlayVoice(0, new byte[] {1, 2, 3}, 80);
        AppNativeAndroid.AndroidPlayVoice(1, new byte[] {4, 5, 6}, 80);
        assertTrue(AppNativeAndroid.AndroidIsPlayVoice(0));
        assertTrue(AppNativeAndroid.AndroidIsPlayVoice(1));
        File file = MainichiComApplication.Voice_File[0];
        assertEquals(3, file.length());

        // The device's audio: one FFT bin at 64 of 128, i.e. about -12 dB.
        Visualizer visualizer = MainichiComApplication.Voice_Visualizer[0];
        ShadowVisualizer shadowVisualizer = shadowOf(visualizer);
        shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Byte 2 of a Visualizer FFT array is the real part of the first bin above DC, the
                // only bin given energy here.
                fft[2] = 64;
                return Visualizer.SUCCESS;
            }
        });
        shadowVisualizer.triggerDataCapture();
        assertEquals(-12.04f, AppNativeAndroid.AndroidNativeGetVoiceLevel(0), 0.01f);

        // Slot 0 finishes first: it alone is stopped and reported.
        shadowOf(player(0)).invokeCompletionListener();
        assertEquals("onVoiceStop 0 0", GameStandIn.told.get(0));
        assertFalse(AppNativeAndroid.AndroidIsPlayVoice(0));
        // Completion also deletes slot 0's file and resets its level to 0, while slot 1 plays on.
        assertFalse(file.exists());
        assertEquals(0f, AppNativeAndroid.AndroidNativeGetVoiceLevel(0), 0f);
        assertTrue(AppNativeAndroid.AndroidIsPlayVoice(1));

        AppNativeAndroid.AndroidReleaseVoice(1);
        assertNull(player(1));
    }

    @Test
    public void nativeDialogReportsTheButtonPressed() {
        // buttons[i][i] is the button that which[i] names: the positive button of a one-button
        // dialog, the negative of a two-button dialog and the neutral of a three-button dialog.
        String[][] buttons = {{"OK", null, null}, {"はい", "いいえ", null}, {"A", "B", "C"}};
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            AppNativeAndroid.AndroidNativeDialog("title", "message", buttons[i][0], buttons[i][1], buttons[i][2]);
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("message", shadowOf(dialog).getMessage().toString());
            assertEquals(buttons[i][i], dialog.getButton(which[i]).getText().toString());
            dialog.getButton(which[i]).performClick();
            ShadowLooper.idleMainLooper();
            // GameStandIn.told accumulates across iterations, so round i's report is entry i. It
            // carries i, the pressed button's position 0, 1 or 2.
            assertEquals("onDialogFinish " + i, GameStandIn.told.get(i));
        }
    }

    @Test
    public void progressSpinnerAndBar() {
        AppNativeAndroid.AndroidNativeProgressShow("通信中");
        ShadowLooper.idleMainLooper();
        // The dialog is taken from AppNativeAndroid.progressDialog, which hide resets to null.
        ProgressDialog spinner = AppNativeAndroid.progressDialog;
        assertTrue(spinner.isShowing());
        AppNativeAndroid.AndroidNativeProgressHide();
        ShadowLooper.idleMainLooper();
        assertFalse(spinner.isShowing());
        assertNull(AppNativeAndroid.progressDialog);

        AppNativeAndroid.AndroidNativeProgressBarShow("ダウンロード");
        ShadowLooper.idleMainLooper();
        // The first update already uses the new maximum.
        AppNativeAndroid.AndroidNativeProgressBarSetProgress(150, 300);
        // ProgressBar clamps progress to its maximum, so applying 150 before raising the maximum
        // from its default of 100 would read back 100.
        assertEquals(300, AppNativeAndroid.progressDialog.getMax());
        assertEquals(150, AppNativeAndroid.progressDialog.getProgress());
    }

    /** The device's calendar provider: instances as the test puts them, filtered by BEGIN. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Rows are positional, because the MatrixCursor names its columns after the app's
         * projection. As the assertions read them, the columns are event id, title, all-day flag,
         * begin, end and recurrence rule. Row 2 repeats event id 1.
         */
        static final Object[][] ROWS = {
                {1L, "Weekly meeting", 0, 0L, 0L, "FREQ=WEEKLY;BYDAY=MO"},
                {2L, "Holiday", 1, 0L, 0L, null},
                {1L, "Weekly meeting", 0, 0L, 0L, "FREQ=WEEKLY;BYDAY=MO"},
                {3L, "Birthday", 1, 0L, 0L, "FREQ=YEARLY"},
                {4L, "Gym", 0, 0L, 0L, "FREQ=DAILY"},
                {5L, "Rent", 0, 0L, 0L, "FREQ=MONTHLY"},
                {6L, "Odd", 0, 0L, 0L, "FREQ=SECONDLY"},
        };
        /**
         * The test sets base before the provider is registered, and every begin time is derived
         * from it.
         */
        static long base;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The two selection arguments are the window's start and end in milliseconds; the
            // window is half-open below.
            long from = Long.parseLong(args[0]), to = Long.parseLong(args[1]);
            for (int i = 0; i < ROWS.length; i++) {
                // The row is cloned so that writing begin and end never changes the shared ROWS
                // table between queries.
                Object[] row = ROWS[i].clone();
                // Row i begins i days plus 1.5 s after base, for example row 3 at base +
                // 259,201,500, and ends an hour later.
                row[3] = base + i * 86400000L + 1500;
                row[4] = (long) row[3] + 3600000L;
                if ((long) row[3] >= from && (long) row[3] < to) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void calendarSchedulesAreReadAndEditedThroughTheCalendarApp() {
        CalendarProvider.base = System.currentTimeMillis();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        AppNativeAndroid.AndroidNativeInitSchedule();
        AppNativeAndroid.AndroidNativeStartSchedule();
        assertEquals("onScheduleStartupFinish true", GameStandIn.told.get(0));

        // Seven rows give six schedules: the repeat of event id 1 at row 2 is left out, which is
        // why Birthday sits at index 2.
        assertEquals(6, AppNativeAndroid.AndroidNativeGetSchedule());
        assertEquals(6, AppNativeAndroid.AndroidNativeGetScheduleCount());
        assertEquals("Weekly meeting", AppNativeAndroid.AndroidNativeGetScheduleTitle(0));
        assertEquals("Birthday", AppNativeAndroid.AndroidNativeGetScheduleTitle(2));
        // Types by recurrence are weekly 2, none 0, yearly 5, daily 1, monthly 4, and -1 for the
        // SECONDLY rule.
        int[] types = {2, 0, 5, 1, 4, -1};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], AppNativeAndroid.AndroidNativeGetScheduleType(i));
        }
        // Times are whole seconds: the begin time of base + 1500 ms is divided by 1000 and the
        // fraction dropped.
        assertEquals((CalendarProvider.base + 1500) / 1000, AppNativeAndroid.AndroidNativeGetScheduleTime(0), 0);
        assertTrue(AppNativeAndroid.AndroidNativeIsScheduleAllDay(1));
        assertFalse(AppNativeAndroid.AndroidNativeIsScheduleAllDay(0));
        // An index past the end gives an empty title.
        assertEquals("", AppNativeAndroid.AndroidNativeGetScheduleTitle(6));

        AppNativeAndroid.AndroidNativeEditSchedule(2);
        ShadowActivity.IntentForResult edit = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, edit.intent.getAction());
        // Index 2 is Birthday, event id 3, so the calendar app is opened on events/3.
        assertEquals("content://com.android.calendar/events/3", edit.intent.getDataString());
        // Back from the calendar app, AppActivity tells the game.
        shadowOf(app).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("onScheduleEdit 1", GameStandIn.told.get(1));

        AppNativeAndroid.AndroidNativeAddSchedule();
        assertEquals(Intent.ACTION_INSERT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        // Release empties the list that the count reads.
        AppNativeAndroid.AndroidNativeReleaseSchedule();
        assertEquals(0, AppNativeAndroid.AndroidNativeGetScheduleCount());
    }

    @Test
    public void accelerometerReadingsReachTheGame() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accel);
        shadowOf(sm).addSensor(magnet);
        AppNativeAndroid.AndroidStartAccel();
        // Only one listener is registered, although both the accelerometer and the magnetic sensor
        // exist.
        assertEquals(1, shadowOf(sm).getListeners().size());

        // Tilted towards the user: y of -1.2 g after the axes are turned to the screen.
        float g = SensorManager.GRAVITY_EARTH;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0f, 1.2f * g, 0.2f * g}).build(), accel);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {0f, 20f, -40f}).build(), magnet);
        // The game has been told onAccel 1 by the time both readings are in.
        assertEquals("onAccel 1", GameStandIn.told.get(0));

        AppNativeAndroid.AndroidAccelUpdate(1000);
        assertEquals(-0.04f, AppNativeAndroid.AndroidGetAccelValue(1), 0.0001f);

        // A shake: large changes on every axis.
        AppNativeAndroid.setCurAccel(3f, 3f, 3f);
        // Values of 3 on all three axes count as a shake and send onAccel 0.
        assertEquals("onAccel 0", GameStandIn.told.get(1));

        // A second AppActivity that Android starts on top of the task closes at once, and its end
        // leaves the game's accelerometer running.
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        shadowOf(second.get()).setIsTaskRoot(false);
        // create() alone finishes the second activity because it is not the task root.
        assertTrue(second.create().get().isFinishing());
        second.destroy();
        // Its destroy leaves the first activity's listener registered, so the running game keeps
        // its readings.
        assertEquals(1, shadowOf(sm).getListeners().size());

        // Destroying the activity that Host started clears accelHelper and unregisters the
        // listener.
        Host.controller.pause().stop().destroy();
        assertNull(MainichiComApplication.accelHelper);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void openingUrlsSchemesAndSettings() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network is connected by default; with no active network the check turns false.
        assertTrue(AppNativeAndroid.AndroidNativeIsNetworkConnected());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppNativeAndroid.AndroidNativeIsNetworkConnected());

        // Nothing on the device opens web pages yet.
        assertFalse(AppNativeAndroid.AndroidNativeOpenURL("https://example.com/a#b", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        // One ResolveInfo serves every intent below, and only the action and data of each
        // registered intent are matched.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The intent is registered under %23 because OpenURL escapes the fragment's # before
        // resolving, as the started intent's data confirms.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a%23b")), browser);
        assertTrue(AppNativeAndroid.AndroidNativeOpenURL("https://example.com/a#b", true));
        assertEquals("https://example.com/a%23b", shadowOf(app).getNextStartedActivity().getDataString());

        // The subscriptions page is addressed by sku and the app's package name.
        Uri subs = Uri.parse("https://play.google.com/store/account/subscriptions?sku=sub1&package=" + app.getPackageName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, subs), browser);
        assertTrue(AppNativeAndroid.AndroidNativeOpenSubscriptions("sub1"));
        assertEquals(subs, shadowOf(app).getNextStartedActivity().getData());

        assertFalse(AppNativeAndroid.AndroidNativeCanOpenScheme("twitter", "post"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post")), browser);
        assertTrue(AppNativeAndroid.AndroidNativeCanOpenScheme("twitter", "post"));
        AppNativeAndroid.AndroidNativeOpenScheme("twitter", "post");
        assertEquals("twitter://post", shadowOf(app).getNextStartedActivity().getDataString());

        AppNativeAndroid.AndroidNativeNativeOpenSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Settings open on the app's own details page, addressed as package: plus the package
        // name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void gamePermissionRequestGoesThroughPermissionActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // 0x01 and 0x02 pass but the full mask 0x1f fails, so RECORD_AUDIO sits under one of 0x04,
        // 0x08 or 0x10.
        assertTrue(AppNativeAndroid.isAllowedPermissions(0x01 | 0x02));
        assertFalse(AppNativeAndroid.isAllowedPermissions(0x1f));
        assertFalse(AppNativeAndroid.isAllowedRequiredPermissions());
        // The notification permission is separate from the denied microphone permission and stays
        // true.
        assertTrue(AppNativeAndroid.AndroidNativeGetNotificationPermission());

        AppNativeAndroid.requestPermissions();
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // 210 is the request code under which AppActivity.onActivityResult handles this flow; the
        // overlay test feeds the same code.
        assertEquals(210, request.requestCode);
        // Only the denied permission is passed on.
        assertEquals(Manifest.permission.RECORD_AUDIO, PermissionActivity.getExtraRequestPermission(request.intent));
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, request.intent).create().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(perm).getNextStartedActivity();

        // The user denies it: the launch-limit dialog, whose 設定 button opens the app's settings.
        perm.onRequestPermissionsResult(20, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        // -1 is PackageManager.PERMISSION_DENIED, and after this answer PermissionActivity
        // finishes.
        assertTrue(perm.isFinishing());
        // The finished activity's result is delivered to AppActivity by hand with receiveResult.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(PermissionActivity.isShowDialog());
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the 設定 one. It opens the app details settings and finishes the
        // app, and the dialog flag clears.
        limit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(app.isFinishing());
        assertFalse(PermissionActivity.isShowDialog());
        assertFalse(GameStandIn.told.contains("onPermissionGranted"));
    }

    @Test
    public void overlayStepWhenEverythingElseIsGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        // Every permission in 0x1f is granted, yet the required check fails while overlays are
        // off.
        assertTrue(AppNativeAndroid.isAllowedPermissions(0x1f));
        assertFalse(AppNativeAndroid.isAllowedRequiredPermissions());

        // Result 210 with nothing denied, but overlay still off: the overlay dialog opens its settings.
        app.onActivityResult(210, Activity.RESULT_OK, null);
        // With nothing denied under 210, the overlay dialog appears, and its negative button opens
        // the overlay settings for a result.
        AlertDialog overlay = (AlertDialog) ShadowDialog.getLatestDialog();
        overlay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // 211 is the request code the overlay settings come back under. With overlays now allowed,
        // the game is told onPermissionGranted.
        app.onActivityResult(211, Activity.RESULT_OK, null);
        assertTrue(GameStandIn.told.contains("onPermissionGranted"));
        assertTrue(AppNativeAndroid.isAllowedRequiredPermissions());
    }
}
