package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: launches AppActivity as Android does, under MainichiComApplication, and prints what
 * the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void launch() {
        GameStandIn.reset();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        AppActivity app = controller.get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getSimpleName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(app.getString(R.string.notification_channel_id));
        System.out.println("notification channel: " + channel.getId() + " \"" + channel.getName()
                + "\" in group " + channel.getGroup() + ", importance " + channel.getImportance());
        assertEquals(app.getString(R.string.notification_group_id), channel.getGroup());

        // Permissions are missing: the gate starts PermissionActivity for result 210.
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        System.out.println("started for result " + request.requestCode + ": " + request.intent.getComponent().getShortClassName()
                + " asking " + PermissionActivity.getExtraRequestPermission(request.intent));
        assertEquals(210, request.requestCode);
        assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());

        // The user grants every permission in PermissionActivity, and overlay is allowed.
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, request.intent).create().get();
        String[] asked = PermissionActivity.getExtraRequestPermission(request.intent).split(",");
        int[] grants = new int[asked.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        ShadowSettings.setCanDrawOverlays(true);
        perm.onRequestPermissionsResult(PermissionActivity.getExtraRequestCode(request.intent), asked, grants);
        System.out.println("PermissionActivity finished: " + perm.isFinishing()
                + ", denied: " + PermissionActivity.getPermissionDeniedList());
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);

        System.out.println("the game was told: " + GameStandIn.told);

        // The game then loads its holiday table, the asset json/holiday.json.
        AppNativeAndroid.AndroidNativeInitAppCall("holiday.json");
        System.out.println("holiday table loaded: json/holiday.json");
        assertTrue(perm.isFinishing());
        assertTrue(GameStandIn.told.contains("onPermissionGranted"));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(asked[0]));
    }
}
