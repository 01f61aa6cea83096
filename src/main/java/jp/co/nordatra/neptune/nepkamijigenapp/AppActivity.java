/*
 * Runs the main Cocos2d-x screen. Only the first instance in the task sets itself up: it registers
 * as the app's main activity and prepares the notification channel, the reward ad bridge, Firebase
 * Analytics and the push token service, while any second instance finishes at once. Each resume
 * clears the keyguard-dismiss flag that AlarmReceiver may set through unlockScreen, then runs the
 * permission check and launches PermissionActivity when a runtime permission is denied. Results
 * return through onActivityResult, where granted permissions pass the overlay check on Android 10
 * and later before PermissionActivity.onPermissionGranted runs.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;
import jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = AppActivity.class.getSimpleName();
    /**
     * Set in onCreate only by the task-root instance; getMyActivity returns it, and it is null
     * until the first such onCreate.
     */
    private static AppActivity _myActivity;
    // リワード広告のブリッジ
    AdfurikunRewardActivityBridge mAdfurikunRewardBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v(TAG, "onCreate");
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // タスクのルートでない場合は初期化しない
        // Android started a second instance on top of the running task: it closes at once and
        // leaves the user in the running one.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Set only after the task-root check, so a duplicate instance never replaces these
        // app-wide references here.
        MainichiComApplication.initMainActivity(this);
        _myActivity = this;

        // 通知チャンネルの設定
        setNotificationChannel();

        // リワード広告のブリッジ準備
        mAdfurikunRewardBridge = new AdfurikunRewardActivityBridge(this);

        // Firebase Analyticsのインスタンス作成
        MainichiComApplication.firAnalytics = FirebaseAnalytics.getInstance(this);

        // プッシュ通知のデバイストークン登録
        startService(new Intent(this, GcmRegisterService.class));
    }

    @Override
    protected void onStart() {
        // An activity that calls finish in onCreate skips onStart, onResume, onPause and onStop,
        // so the bridge is set whenever these run.
        super.onStart();
        // リワード広告のブリッジ
        mAdfurikunRewardBridge.onStart();
    }

    @Override
    protected void onResume() {
        Logger.v(TAG, "onResume");
        super.onResume();

        // リワード広告のブリッジ
        mAdfurikunRewardBridge.onResume();

        // Passes true to the stored main activity's focus handler on every resume, whether or not
        // the window already has focus.
        MainichiComApplication.MainActivity.onWindowFocusChanged(true);

        // ロック画面の解除フラグを外す
        enableLockScreen();

        // ダイアログ表示フラグチェック
        if (PermissionActivity.isShowDialog()) {
            // While a permission dialog is shown, the check is skipped so resuming under the
            // dialog does not start a second request.
            return;
        }

        // 禁止リスト一時保管領域をリセットする
        PermissionActivity.resetPermissionDeniedList();

        // チェックしたいパーミッションを設定
        boolean needStorage = true;
        // 権限チェック
        if (!PermissionActivity.isAllowedPermissionAll(this, needStorage)) {
            // 権限が無い場合許可をお願いする
            List<String> perms = PermissionActivity.getPermissionDeniedList();

            // The denied list is read after the check and handed to PermissionActivity, whose
            // result comes back to onActivityResult under REQ_CODE_RET_REQUEST_MAIN_SCENE.
            Intent intent = new Intent(this, PermissionActivity.class);
            PermissionActivity.putExtraRequestPermission(intent, perms);
            PermissionActivity.putExtraRequestCode(intent, PermissionActivity.REQ_CODE_RET_REQUEST_MAIN_SCENE);
            startActivityForResult(intent, MainichiComApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE);
        } else {
            // "他のアプリの上に重ねて表示"権限チェック
            if (!checkPermittedOverlay()) {

            }
        }
    }

    @Override
    protected void onPause() {
        // リワード広告のブリッジ
        mAdfurikunRewardBridge.onPause();

        super.onPause();
    }
    @Override
    protected void onStop() {
        // リワード広告のブリッジ
        mAdfurikunRewardBridge.onStop();

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v(TAG, "onActivityResult");
        // The main scene code returns from the permission request started in onResume, the overlay
        // code from the overlay permission step, and RETURN_INTENT from schedule editing.
        switch (requestCode) {
            case MainichiComApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE:
            {
                // Both permission branches call super first, before the checks that can return
                // early.
                super.onActivityResult(requestCode, resultCode, data);
                // An empty list means every requested permission was granted.
                List<String> perm = PermissionActivity.getPermissionDeniedList();
                if (perm.size() == 0) {
                    // 権限許可あり
                    if (!checkPermittedOverlay()) {
                        // checkPermittedOverlay has already shown its dialog, so
                        // onPermissionGranted waits for a later pass in which the overlay is
                        // allowed.
                        return;
                    }
                    // "他のアプりの上に重ねて表示"権限は許可されている

                    // 権限許可時の処理を呼び出すリスナを実行
                    PermissionActivity.onPermissionGranted();
                } else {
                    // 権限許可なし
                    // アプリはこれ以上開始できませんのダイアログを表示
                    PermissionActivity.showLaunchLimitDialog(this);
                }
            }
            break;
            case MainichiComApplication.REQ_CODE_RET_REQUEST_MANAGE_OVERLAY:
            {
                super.onActivityResult(requestCode, resultCode, data);
                // "他のアプりの上に重ねて表示"権限許可チェック
                if (!checkPermittedOverlay()) {
                    // "他のアプりの上に重ねて表示"権限も許可されていない
                    return;
                }

                // 権限許可時の処理を呼び出すリスナを実行
                PermissionActivity.onPermissionGranted();
            }
            break;
            case AppNativeAndroid.RETURN_INTENT:
            {
                //スケジュール編集から戻ってきた時
                if(AppNativeAndroid.schedule_start_flag) {
                    // While schedule_start_flag is set, the result goes only to the native
                    // schedule callback and the base class never sees it.
                    AppNativeAndroid.AndroidNativeScheduleEditCallback();
                }
                else
                {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A second instance that finished in onCreate set nothing up, and leaves the running
        // instance's accelerometer alone.
        if (mAdfurikunRewardBridge == null) {
            super.onDestroy();
            return;
        }
        // Stops the app-wide accelerometer helper and clears it, so later code finds null instead
        // of a helper running on after this activity.
        if(MainichiComApplication.accelHelper != null){
            MainichiComApplication.accelHelper.stop();
            MainichiComApplication.accelHelper = null;
        }
        // リワード広告のブリッジ
        mAdfurikunRewardBridge.onDestroy();
        super.onDestroy();
    }

    public static AppActivity getMyActivity() {
        return _myActivity;
    }

    public void unlockScreen() {
        // FLAG_DISMISS_KEYGUARD lets this window dismiss a non-secure keyguard; AlarmReceiver
        // calls this when an alarm fires while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    public void enableLockScreen() {
        // Run on every resume, so the dismiss flag lasts only until the activity is paused and
        // resumed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void setNotificationChannel() {
        // Notification channels and groups exist only from Android 8.0, so older versions skip
        // this setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup channelGroup = new NotificationChannelGroup(
                    getString(R.string.notification_group_id),
                    getString(R.string.notification_group_name));
            // The group is created first so the channel can be attached to it by ID.
            mgr.createNotificationChannelGroup(channelGroup);

            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_channel_id),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setGroup(channelGroup.getId());
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            // Public visibility shows the full notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            // Creating a channel whose ID already exists does not reset the importance or other
            // settings the user may have changed.
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * "他のアプリの上に重ねて表示"権限許可チェック
     * NOTE: Android10以上なら権限許可チェックが必要
     *
     * @return true: "他のアプリの上に重ねて表示"権限許可あり
     */
    private boolean checkPermittedOverlay() {
        // Android10以上なら権限許可チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Android 10 no check is made and true is returned; on failure the dialog is
            // shown here, so callers only need to stop when false comes back.
            if (!PermissionActivity.isAllowedPermissionOverlay(this)) {
                // Overlay未許可の場合ダイアログを表示
                PermissionActivity.showLaunchLimitDialogOverlay(this);
                return false;
            }
        }

        return true;
    }

}
