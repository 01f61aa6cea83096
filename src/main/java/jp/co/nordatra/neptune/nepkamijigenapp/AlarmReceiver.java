/*
 * Handles a fired alarm broadcast by waking the screen, lifting the keyguard while it works, and
 * then either handling the alarm inside the running game scene or opening AlarmDialogActivity with
 * the same extras. When AppActivity is in front, a task posted to the main handler cancels the
 * fired alarm. For the anime type that task re-arms the alarm a week later; for other types it
 * runs the alarm callback and may schedule a snooze, keeping a snooze count in a per-type
 * preferences file. The static keyguard lock is shared by every broadcast and by the keyguard exit
 * callback.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v(TAG, "onReceive");

        // Missing extras fall back to -1 for type and ID, a null message and a non-snooze alarm.
        final int type = intent.getIntExtra(AppNativeAndroid.INTENT_ALARM_TYPE, -1);
        final int ID = intent.getIntExtra(AppNativeAndroid.INTENT_ALARM_ID, -1);
        final String message = intent.getStringExtra(AppNativeAndroid.INTENT_ALARM_MESSAGE);
        final boolean snooze_flag = intent.getBooleanExtra(AppNativeAndroid.INTENT_ALARM_SNOOZE_FLAG, false);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on now; ON_AFTER_RELEASE keeps it lit a little
        // after the release at the end of this method.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "disableLock");
        wl.acquire();

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Created once and kept in the static field, so disable and reenable calls from later
        // broadcasts and from the exit callback act on the same lock.
        if (_keyguardLock == null) {
            _keyguardLock = km.newKeyguardLock("disableLock");
        }
        // Read before the keyguard is disabled; it decides the reenable at the end and is passed
        // on to onAlarmCallback.
        final boolean isScreenLock = km.inKeyguardRestrictedInputMode();

        /*スクリーンロックの無効化*/
        if (isScreenLock) {
            _keyguardLock.disableKeyguard();
            // The callback re-enables the keyguard only after a successful secure exit; the
            // reenable near the end of onReceive runs either way.
            km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                @Override
                public void onKeyguardExitResult(boolean success) {
                    Logger.v(TAG, "call onKeyguardExitResult: " + (success ? "true" : "false"));
                    if (success) {
                        _keyguardLock.reenableKeyguard();
                    }
                }
            });
        }

        // The alarm is handled in place only when AppActivity itself is the foreground screen; any
        // other state, including another activity of this app in front, goes to the dialog.
        if (MyLifecycleHandler.isApplicationInForeground() && MyLifecycleHandler.getCurrentActivityName().equals(AppActivity.class.getName())) {
            AppNativeAndroid.onReceiveResumeAlarmCallback();
            // Sets FLAG_DISMISS_KEYGUARD on the activity window; AppActivity.onResume clears it
            // again.
            AppActivity.getMyActivity().unlockScreen();
            // The posted work runs later on the main handler, so it uses only the final locals
            // captured above.
            MainichiComApplication.MainActivity_Handler.post(new Runnable() {
                @Override
                public void run() {
                    /*アラームのリセット*/
                    cancelSchedule(type, ID);
                    // 種別20は1週間後に再設定する
                    if (type == AppNativeAndroid.LN_TYPE_ANIME) {
                        PendingIntent sender = AppNativeAndroid.getAlarmPendingIntent(type, ID, PendingIntent.FLAG_UPDATE_CURRENT, message);
                        AlarmManager am = (AlarmManager) MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE);
                        // 1000*60*60*24*7 is 604800000 ms, which still fits in an int before it is
                        // added to the long time.
                        long time = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7;
                        AppNativeAndroid.setAlarmNotice(am, time, sender);
                        AppNativeAndroid.onAlarmCallback(type, message, isScreenLock);
                    } else {
                        // Each alarm type has its own preferences file holding its snooze interval
                        // and snooze count.
                        SharedPreferences sp = MainichiComApplication.MainActivity_Context.getSharedPreferences(AppNativeAndroid.P_SAVEKEY_ALARM_TYPE_PREFIX + type, Context.MODE_PRIVATE);
                        int snoozeCount = 0;
                        if (snooze_flag) {
                            snoozeCount = sp.getInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, 0);
                        } else {
                            // 通常のアラームなのでスヌーズ回数をリセット
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, 0);
                            editor.apply();
                        }

                        /*アラーム時に行う処理*/
                        AppNativeAndroid.onAlarmCallback(type, message, isScreenLock);

                        /*アラームスヌーズ設定*/
                        int snoozetime = sp.getInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE, 0);
                        // An interval of 0, the default, means snooze is off for this type.
                        boolean isSnooze = snoozetime != 0;
                        if (isSnooze) {
                            // スヌーズ回数カウントアップ
                            if (snooze_flag) {
                                // The count rises only on snooze firings and is compared
                                // afterwards: with LN_SNOOZE_MAX of 3, the normal firing schedules
                                // a snooze at count 0, and the third snooze firing reaches 3 and
                                // schedules no more.
                                snoozeCount++;
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, snoozeCount);
                                editor.apply();
                            }
                            if (snoozeCount < AppNativeAndroid.LN_SNOOZE_MAX) {
                                Logger.d(TAG, "snooze time = " + snoozetime);
                                // A normal alarm with ID 10 schedules its snooze under ID 11, so
                                // it does not replace the normal alarm; each snooze firing then
                                // reuses its own ID.
                                int idNum = snooze_flag ? ID : ID + 1;
                                PendingIntent sender = AppNativeAndroid.getAlarmPendingIntent(type, idNum, PendingIntent.FLAG_UPDATE_CURRENT, message, true);
                                AlarmManager am = (AlarmManager) MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE);
                                // The interval is in minutes: 5 gives now plus 300000 ms.
                                long time = System.currentTimeMillis() + snoozetime * 1000 * 60;
                                AppNativeAndroid.setAlarmNotice(am, time, sender);
                            }
                        }
                    }
                }
            });
        } else {
            /* ダイアログ表示 */
            Intent dialogIntent = new Intent(context, AlarmDialogActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context; the four alarm
            // extras are copied so the dialog gets the same alarm data.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            dialogIntent.putExtra(AppNativeAndroid.INTENT_ALARM_TYPE, type);
            dialogIntent.putExtra(AppNativeAndroid.INTENT_ALARM_ID, ID);
            dialogIntent.putExtra(AppNativeAndroid.INTENT_ALARM_MESSAGE, message);
            dialogIntent.putExtra(AppNativeAndroid.INTENT_ALARM_SNOOZE_FLAG, snooze_flag);
            context.startActivity(dialogIntent);
        }

        if (isScreenLock) {
            /*スクリーンロックの無効化解除*/
            _keyguardLock.reenableKeyguard();
        }
        // Checked first, since releasing a wake lock that is not held throws.
        if (wl.isHeld())
            wl.release();
    }

    /**
     * Removes the alarm registered under the PendingIntent that getAlarmPendingIntent returns for
     * this type and ID, and cancels that PendingIntent as well.
     */
    private static void cancelSchedule(int type, int ID) {
        AlarmManager am = (AlarmManager) MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = AppNativeAndroid.getAlarmPendingIntent(type, ID, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);
        sender.cancel();
    }

    private static KeyguardManager.KeyguardLock _keyguardLock;
}
