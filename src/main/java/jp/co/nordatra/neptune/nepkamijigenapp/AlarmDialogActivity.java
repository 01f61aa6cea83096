/*
 * Shows an alarm dialog over the lock screen when an alarm broadcast launches it. It plays a voice
 * clip copied from the app assets into the cache directory, or vibrates when the ringer is silent
 * or on vibrate, and it schedules follow-up alarms. onCreate reads the alarm extras and prepares
 * the player; for the anime type it re-registers the same alarm one week ahead, and for other
 * types it cancels the alarm and snooze intents. onResume posts a one-second delayed task that
 * shows the dialog, starts snooze repetition through both the Handler and AlarmManager, and plays
 * the sound. The dialog callbacks then either launch the app or re-register the snooze and finish.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;
import jp.co.nordatra.neptune.nepkamijigenapp.util.Util;

/**
 * Implements MyDialogFragment.Callback so the dialog's buttons come back to onMyDialogSucceeded
 * and onMyDialogCancelled.
 */
public class AlarmDialogActivity extends AppCompatActivity
        implements MyDialogFragment.Callback {
    private final static String TAG = AlarmDialogActivity.class.getSimpleName();
    /**
     * These dialog kinds are also the request code given to the dialog, which lets
     * onMyDialogSucceeded tell a snooze dialog from a one-shot one.
     */
    private final static int ONCE_ALARM_DIALOG = 0;
    private final static int SNOOZE_ALARM_DIALOG = 1;
    private final static int RUNNING_APP_ALARM_DIALOG = 2;
    /**
     * Turns the stored snooze value into milliseconds: a stored 5 gives 5 * 60000 = 300000 ms
     * between repeats.
     */
    private final static int REPEAT_INTERVAL = 60 * 1000;    // 秒*ミリ秒（繰り返す間隔）

    private Vibrator vibrator = null;           // バイブレーション
    private MediaPlayer voicePlayer = null;     // ボイス
    private File mediaFile = null;              // ボイス再生用ファイル
    private int snoozeTime = 0;                 // スヌーズ時間
    private int snoozeCount = 0;                // スヌーズカウント
    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every snooze interval until the limit is reached; onStop removes it.
     */
    private Runnable voiceLooper = null;
    private Runnable waitLooper = null;         // onResume からフォアグランドにきたらウェイトを行う
    /**
     * Set once playAlarmSound has run; onStop only tears down snooze playback and vibration when
     * it is true.
     */
    private boolean playFlag = false;
    private String voiceFilename;
    /**
     * Keeps a second dialog from being created while one is showing; every dialog callback clears
     * it.
     */
    private boolean dlg_show_flag = false;
    /**
     * Cleared in onStart and set once onResume posts its task, so a pause and resume without a
     * stop does not show the dialog or play the sound twice.
     */
    private boolean resume_flag = false;
    private boolean isSnooze;
    private int dialogType;

    // アラーム
    private int local_notification_type;
    /**
     * Alarm request code. For the anime type, subtracting getLocalNotificationTypeToID(type) gives
     * the anime index used for voice and volume lookups.
     */
    private int local_notification_id;
    private String local_notification_message;
    /**
     * True when this launch came from a snooze PendingIntent built by setSchedule.
     */
    private boolean local_notification_snooze_flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the window and reads the alarm extras, prepares the voice player, and then
        // cancels or re-registers the alarms that belong to this id.
        Logger.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        MainichiComApplication.initMainActivity(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before any content is set, which is why it runs this
        // early.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //ActionBar非表示

        // スクリーン点灯
        startupUnLock();

        // アラーム設定値の取得
        Intent intent = getIntent();
        // A missing extra leaves -1 for type and id, which matches no alarm branch except the
        // non-anime one.
        local_notification_type = intent.getIntExtra(AppNativeAndroid.INTENT_ALARM_TYPE, -1);
        Logger.v(TAG, "intent INTENT_ALARM_TYPE: " + local_notification_type);
        local_notification_id = intent.getIntExtra(AppNativeAndroid.INTENT_ALARM_ID, -1);
        Logger.v(TAG, "intent INTENT_ALARM_ID: " + local_notification_id);
        local_notification_message = intent.getStringExtra(AppNativeAndroid.INTENT_ALARM_MESSAGE);
        Logger.v(TAG, "intent INTENT_ALARM_MESSAGE: " + local_notification_message);
        local_notification_snooze_flag = intent.getBooleanExtra(AppNativeAndroid.INTENT_ALARM_SNOOZE_FLAG, false);
        Logger.v(TAG, "intent INTENT_ALARM_SNOOZE_FLAG: " + local_notification_snooze_flag);

        // ボイス再生設定
        if (local_notification_type == AppNativeAndroid.LN_TYPE_ANIME) {
            // アニメボイス
            //-------------- アニメボイス再生準備 ---------------------
            // アニメ音声の取得
            voiceFilename = AppNativeAndroid.AndroidNativeGetAnimeVoice(
                    local_notification_id - AppNativeAndroid.getLocalNotificationTypeToID(local_notification_type));
            if (voiceFilename != "") {
                // If preparation is skipped or throws, voicePlayer stays null; playAlarmSound then
                // plays nothing, but vibration in silent mode still works.
                try {
                    String fileExtention;
                    String filename;
                    // Splits at the last dot: "wake.ogg" gives "wake" and ".ogg", and "a.b.ogg"
                    // gives "a.b" and ".ogg". With no dot the extension is null and the cache file
                    // gets ".ogg".
                    int lastIndex = voiceFilename.lastIndexOf(".");
                    if (lastIndex >= 0) {
                        // 音声ファイル名拡張子を取得します
                        filename = voiceFilename.substring(0, lastIndex);
                        fileExtention = voiceFilename.substring(lastIndex);
                    } else {
                        // 音声ファイル名を取得します
                        filename = voiceFilename;
                        fileExtention = null;
                    }

                    // 音声ファイル名を基に音声ファイルを検索します
                    Util.SearchFileResult result = new Util.SearchFileResult();
                    // On success searchVoiceFile fills result.bytes; when it returns false, no
                    // cache file or player is created.
                    if (Util.searchVoiceFile(getAssets(), filename, result)) {
                        // 音声ファイルを見つけた時
                        mediaFile = new File(getCacheDir(), filename + (fileExtention != null ? fileExtention : ".ogg"));
                        // 音声ファイルキャッシュ領域に保存します
                        FileOutputStream output = new FileOutputStream(mediaFile);
                        // finally closes the stream even when the write fails; the IOException
                        // still reaches the catch below.
                        try {
                            output.write(result.bytes);
                        } finally {
                            output.close();
                        }

                        // 全曲再生のセットアップ
                        FileInputStream fis = new FileInputStream(mediaFile);
                        voicePlayer = new MediaPlayer();
                        voicePlayer.reset();
                        voicePlayer.setDataSource(fis.getFD());
                        // The player keeps its own copy of the descriptor.
                        fis.close();
                        // STREAM_MUSIC matches setVolumeControlStream in onResume, so the hardware
                        // volume keys change this playback.
                        voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Prepared synchronously here so that start() in playAlarmSound can begin
                        // playback at once.
                        voicePlayer.prepare();
                    }
                } catch (IOException e) {
                    // Failures are only printed, and the activity goes on without a player.
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // アラーム停止
            cancelSchedule(local_notification_id);

            // ボイスアラートは自動的に次週に登録
            PendingIntent pendingIntent = AppNativeAndroid.getAlarmPendingIntent(
                    local_notification_type,
                    local_notification_id,
                    PendingIntent.FLAG_UPDATE_CURRENT,    //既存のPendingが存在すればそのPendingIntentを更新
                    local_notification_message);
            // The anime alarm was cancelled just above and is registered again one week from now:
            // 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int.
            AppNativeAndroid.setAlarmNotice(
                    (AlarmManager) getSystemService(Context.ALARM_SERVICE),
                    System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7),
                    pendingIntent
            );
        } else {
            // アニメボイス以外の全ボイス
            //-------------- アラームボイス再生準備 ---------------------
            // 情報保存用 preferencesインスタンスの取得
            // アラーム音声の取得
            SharedPreferences preference = getSharedPreferences(
                    AppNativeAndroid.P_SAVEKEY_ALARM_TYPE_PREFIX + local_notification_type, Context.MODE_PRIVATE);
            // Other alarm types keep their voice in a per-type preferences file named by the
            // prefix plus the type; if the key is absent the default is "".
            voiceFilename = preference.getString(AppNativeAndroid.P_SAVEKEY_ALARM_VOICE, "");
            if (voiceFilename != "") {
                // The same asset-to-cache preparation as the anime branch; on failure voicePlayer
                // stays null.
                try {
                    String fileExtention;
                    String filename;
                    int lastIndex = voiceFilename.lastIndexOf(".");
                    if (lastIndex >= 0) {
                        filename = voiceFilename.substring(0, lastIndex);
                        fileExtention = voiceFilename.substring(lastIndex);
                    } else {
                        filename = voiceFilename;
                        fileExtention = null;
                    }

                    // 音声ファイル名を基に音声ファイルを検索します
                    Util.SearchFileResult result = new Util.SearchFileResult();
                    if (Util.searchVoiceFile(getAssets(), filename, result)) {
                        // 音声ファイルを見つけた時
                        mediaFile = new File(getCacheDir(), filename + (fileExtention != null ? fileExtention : ".ogg"));
                        // 音声ファイルキャッシュ領域に保存します
                        FileOutputStream output = new FileOutputStream(mediaFile);
                        try {
                            output.write(result.bytes);
                        } finally {
                            output.close();
                        }

                        // 全曲再生のセットアップ
                        FileInputStream fis = new FileInputStream(mediaFile);
                        voicePlayer = new MediaPlayer();
                        voicePlayer.reset();
                        voicePlayer.setDataSource(fis.getFD());
                        // The player keeps its own copy of the descriptor.
                        fis.close();
                        voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        voicePlayer.prepare();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // アラーム停止
            cancelSchedule();

            // スヌーズからの起動でなければスヌーズカウントを初期値に設定
            if (!local_notification_snooze_flag) {
                // A fresh alarm restarts the snooze count at zero. apply() updates the in-memory
                // preferences at once, so the read in onResume already sees 0.
                snoozeCount = 0;
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, snoozeCount);
                editor.apply();
            }
        }
    }

    /**
     * 起動
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Allows the next onResume to schedule the dialog and sound again after the activity was
        // stopped.
        resume_flag = false;
    }

    /**
     * フォアグランドアプリとしての処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Makes the volume keys control the music stream that the voice plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 既に処理済みの場合は何もしない
        if (resume_flag)
            return;

        // 画面ロック解除
        startupUnLock();
        // waitLooperがnullでなければ残っているのでキャンセルしておく
        if (null != waitLooper) {
            // Removes a task that is still pending so that two delayed tasks can never both show
            // the dialog and play.
            handler.removeCallbacks(waitLooper);
            waitLooper = null;
        }

        // 1秒待ってからダイアログ表示とサウンド再生を行う
        waitLooper = new Runnable() {
            @Override
            public void run() {
                // -------------------------------------------
                // アニメボイスの処理
                // -------------------------------------------
                if (local_notification_type == AppNativeAndroid.LN_TYPE_ANIME) {
                    // Anime alarms never snooze: they get the one-shot dialog and a single
                    // playback, with no repeats.
                    snoozeTime = 0;
                    isSnooze = false;
                    snoozeCount = 0;
                    dialogType = ONCE_ALARM_DIALOG;
                    if (!dlg_show_flag) {
                        createFragmentDialog(dialogType);
                        dlg_show_flag = true;
                    }
                } else {
                    // アニメボイス以外の処理
                    // 情報保存用 preferencesインスタンスの取得
                    final SharedPreferences pref = getSharedPreferences(
                            AppNativeAndroid.P_SAVEKEY_ALARM_TYPE_PREFIX + local_notification_type, Context.MODE_PRIVATE);
                    // pref内のスヌーズの値をチェックし、スヌ－ズ時間をセット
                    snoozeTime = pref.getInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE, 0);
                    // スヌーズ時間から 0(off) 以外の場合スヌーズをonとする
                    isSnooze = 0 != snoozeTime;
                    // The count is kept in preferences so that it carries over across the launches
                    // made by snooze broadcasts.
                    snoozeCount = pref.getInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, 0);

                    // スヌーズ用Looperのセット
                    voiceLooper = new Runnable() {
                        @Override
                        public void run() {
                            // Each repeat counts itself and saves the count, so a later snooze
                            // launch carries on from it instead of starting over.
                            snoozeCount++;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, snoozeCount);
                            editor.apply();

                            playAlarmSound();

                            // 10回以上スヌーズ再生を行わない為、ここで処理を制限
                            if (snoozeCount < AppNativeAndroid.LN_SNOOZE_MAX) {
                                // looperを一定間隔で繰り返す
                                handler.postDelayed(voiceLooper, snoozeTime * REPEAT_INTERVAL);

                                // スヌーズ設定
                                cancelSchedule();
                                // Cancels both the alarm and snooze intents first, because
                                // setSchedule registers nothing while a matching snooze intent
                                // still exists.
                                setSchedule(snoozeTime * REPEAT_INTERVAL);
                            }
                        }
                    };
                    // 通常ダイアログ処理を設定
                    dialogType = ONCE_ALARM_DIALOG;
                    // A nonzero snooze value picks the snooze dialog, which adds a snooze line to
                    // the message.
                    if (isSnooze)
                        dialogType = SNOOZE_ALARM_DIALOG;
                    if (!dlg_show_flag) {
                        createFragmentDialog(dialogType);
                        dlg_show_flag = true;
                    }
                    // A launch from a snooze intent counts as one more snooze before the limit
                    // check: a stored count of 3 becomes 4 and is then compared with
                    // LN_SNOOZE_MAX.
                    if (local_notification_snooze_flag) {
                        snoozeCount++;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(AppNativeAndroid.P_SAVEKEY_ALARM_SNOOZE_COUNT, snoozeCount);
                        editor.apply();
                    }
                    if (isSnooze) {
                        // Once the count reaches LN_SNOOZE_MAX, neither the Handler repeat nor the
                        // AlarmManager snooze is set up, and only the playback below happens.
                        if (snoozeCount < AppNativeAndroid.LN_SNOOZE_MAX) {
                            // looperを一定間隔で繰り返す
                            handler.postDelayed(voiceLooper, snoozeTime * REPEAT_INTERVAL);

                            //スヌーズがsetしてあればremoveしてから再登録するが、しなければ重複する
                            cancelSchedule();
                            setSchedule(snoozeTime * REPEAT_INTERVAL);
                        }
                    }
                }

                // サウンド再生
                playAlarmSound();
            }
        };
        // Runs the task after a one-second delay; the flag set just after keeps further onResume
        // calls from posting it again.
        handler.postDelayed(waitLooper, 1000);
        resume_flag = true;
    }

    /**
     * PendingIntentを取得
     */
    private PendingIntent getAlarmPendingIntent(int type, int id, int flags) {
        // Leaves out the message and sets snooze_flag to false. Extras do not take part in
        // PendingIntent matching, so lookups and cancels still find the same slot by its request
        // code.
        return getAlarmPendingIntent(type, id, flags, null, false);
    }

    /**
     * PendingIntentを取得
     */
    private PendingIntent getAlarmPendingIntent(int type, int id, int flags, String message, boolean snooze_flag) {

        // Explicit broadcast to AlarmReceiver; using the id as the request code gives each alarm
        // id its own PendingIntent slot.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra(AppNativeAndroid.INTENT_ALARM_TYPE, type);
        intent.putExtra(AppNativeAndroid.INTENT_ALARM_ID, id);
        intent.putExtra(AppNativeAndroid.INTENT_ALARM_SNOOZE_FLAG, snooze_flag);
        if (null != message)
            intent.putExtra(AppNativeAndroid.INTENT_ALARM_MESSAGE, message);
        return PendingIntent.getBroadcast(
                getApplicationContext(),
                id,
                intent,
                flags);
    }

    /**
     * スヌーズ登録
     */
    public void setSchedule(long intervalMill) {
        // アラーム取得
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The snooze slot is the alarm id plus one. A launch from an alarm with id 10 registers
        // snooze 11, while a snooze launch already carries 11 and keeps it.
        int id = local_notification_id;
        if (!local_notification_snooze_flag)
            id = id + 1;
        // Registers only when no snooze intent exists for the id, so repeated calls do not restart
        // the timer; callers cancel first to force a new registration.
        if (!isSetPending(id)) {
            PendingIntent pendingIntent = getAlarmPendingIntent(
                    local_notification_type,
                    id,
                    PendingIntent.FLAG_UPDATE_CURRENT, //既存のPendingが存在すればそのPendingIntentを更新
                    local_notification_message,
                    true
            );
            AppNativeAndroid.setAlarmNoticeRepeat(
                    alarmManager,
                    System.currentTimeMillis(),
                    intervalMill,
                    pendingIntent
            );
        }
    }

    /**
     * 既にスヌーズ登録されているかチェック
     */
    public boolean isSetPending(int id) {
        PendingIntent pendingIntent = getAlarmPendingIntent(
                local_notification_type,
                id,
                PendingIntent.FLAG_NO_CREATE // PendingIntentが存在しなければnullを返す
        );
        // A non-null result means a broadcast PendingIntent with this request code is still
        // registered.
        if (null != pendingIntent)
            return true;
        return false;
    }

    /**
     * アラーム停止
     * アラームには"アラーム"と"スヌーズ"の2種類があります
     * IDはこれらで別にセットしています (通知IDがIDで、スヌーズ用のIDが通知ID + 1 となります)
     */
    public void cancelSchedule() {
        // Rounds odd ids down to the even alarm id: 11 becomes 10 and 10 stays 10, so both cases
        // cancel 10 and 11. Alarm ids are therefore expected to be even.
        int id = local_notification_id;
        if (id % 2 != 0)
            id--;
        cancelSchedule(id);
        cancelSchedule(id + 1);
    }

    /**
     * アラームキャンセル
     */
    public void cancelSchedule(int id) {
        // アラーム取得
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // アラーム停止
        PendingIntent pendingIntent = getAlarmPendingIntent(
                local_notification_type,
                id,
                PendingIntent.FLAG_CANCEL_CURRENT // 既存のPendingIntentを破棄して新しく生成
        );
        // Removes the scheduled alarm. Cancelling the PendingIntent itself as well makes
        // isSetPending's FLAG_NO_CREATE lookup return null, so setSchedule can register again.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 終了処理
     */
    @Override
    protected void onDestroy() {
        // The dialog and sound that onResume posted do not start on a destroyed activity.
        handler.removeCallbacks(waitLooper);

        // Deletes the cached copy of the voice clip written in onCreate.
        if (null != mediaFile) {
            mediaFile.delete();
            mediaFile = null;
        }

        // Stops the player and releases it, freeing its native resources; reset before release
        // brings it back to the idle state.
        if (null != voicePlayer) {
            voicePlayer.stop();
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // addFlags only adds, so the turn-on and dismiss-keyguard flags set earlier by
        // startupUnLock stay on the window.
        unLock();
    }

    @Override
    protected void onStop() {
        // Only the Handler repeat and the vibration stop here. The AlarmManager snooze stays
        // registered, so later snoozes still arrive through the receiver.
        super.onStop();

        // 再生済みであればスヌーズ再生を停止する
        if (playFlag) {
            // looperを削除
            if (null != voiceLooper) {
                handler.removeCallbacks(voiceLooper);
                voiceLooper = null;
            }

            // マナーモードチェックは行わずキャンセルしておく
            stopVibrate();
            // Cleared so that a second onStop does nothing until playAlarmSound runs again.
            playFlag = false;
        }
    }

    /**
     * バイブレーション停止
     */
    private void stopVibrate() {
        if (null != vibrator)
            vibrator.cancel();
    }

    /**
     * ロック画面上に表示
     */
    private void unLock() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    }

    /**
     * スクリーンロック解除
     */
    private void startupUnLock() {
        // Turns the screen on, dismisses the keyguard and shows over the lock screen, so the alarm
        // is visible on a sleeping device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    }

    /**
     * アラーム再生
     */
    private void playAlarmSound() {
        // A silent or vibrate ringer means no voice at all; the device vibrates only if the
        // vibrate setting allows it.
        if (AlarmDialogActivity.isManner(this)) {
            // マナーモード時はバイブレーションのみ
            if (AlarmDialogActivity.isAvailableVibrate(this)) {
                // 0 : OFF時間
                // 500 : ON時間(1回)
                // 500 : OFF時間
                // 500 : ON時間(2回)
                // 500 : OFF時間
                // :
                // :
                long[] pattern = {0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500};
                vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(pattern, -1);
            }
        } else {
            // マナー設定ではないので、音声を再生
            // ボリュームの設定
            float volume;
            // Stored volumes are divided by 100 for MediaPlayer's scale; the cast comes before the
            // division, so a stored 80 gives 0.8f rather than 0.
            if (local_notification_type == AppNativeAndroid.LN_TYPE_ANIME)
                volume = (float) AppNativeAndroid.AndroidNativeGetAnimeVoiceVolume(
                        local_notification_id - AppNativeAndroid.getLocalNotificationTypeToID(local_notification_type)) / 100;
            else
                volume = (float) AppNativeAndroid.AndroidNativeGetAlarmVoiceVolume(local_notification_type) / 100;

            // ボイス再生
            if (null != voicePlayer) {
                // During a snooze repeat the clip may still be playing, so it is rewound and
                // started again from the beginning.
                if (voicePlayer.isPlaying()) {
                    voicePlayer.pause();
                    voicePlayer.seekTo(0);
                }
                voicePlayer.setVolume(volume, volume);
                voicePlayer.start();
            }
        }
        // Set even when there was no player or no vibration, so onStop still removes the snooze
        // looper.
        playFlag = true;
    }

    /**
     * アラームのステータスをfalseに変更
     */
    private void clearAlarmFlag() {
        // Anime alarms keep their on flag in a preferences file per anime index, and other alarms
        // keep theirs in a file per type; this sets the stored flag to false.
        if (local_notification_type == AppNativeAndroid.LN_TYPE_ANIME) {
            int animeIndex = local_notification_id - AppNativeAndroid.getLocalNotificationTypeToID(local_notification_type);
            // 情報保存用 preferencesインスタンスの取得
            SharedPreferences preference = getSharedPreferences(
                    AppNativeAndroid.P_SAVEKEY_ANIME_PREFIX + animeIndex, Context.MODE_PRIVATE);
            // preferencesアクセス用editorインスタンスの取得
            SharedPreferences.Editor editor = preference.edit();
            // 保存データの書き換え
            editor.putBoolean(AppNativeAndroid.P_SAVEKEY_ANIME_SETFLAG, false);
            editor.apply();
        } else {
            // 情報保存用 preferencesインスタンスの取得
            SharedPreferences preference = getSharedPreferences(
                    AppNativeAndroid.P_SAVEKEY_ALARM_TYPE_PREFIX + local_notification_type, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(AppNativeAndroid.P_SAVEKEY_ALARM_SETFLAG, false);
            editor.apply();
        }
    }

    /**
     * 神時限アプリの再起動
     */
    private void startKamijigenActivity() {
        Intent intent = new Intent(getApplication(), AppActivity.class);
        // NEW_TASK with CLEAR_TASK replaces any existing task, so the app starts fresh; finish()
        // then closes this dialog activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * ダミーアクティビティの起動
     */
    private void startBootDummyActivity() {
        Intent intent = new Intent(getApplication(), BootDummyActivity.class);
        // Used when the screen is locked, with the same task-clearing flags as the app launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * マナーチェック
     */
    public static boolean isManner(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Both silent and vibrate ringer modes count as manner mode, which suppresses the voice.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            return true;
        return false;
    }

    /**
     * バイブレーション設定チェック
     */
    public static boolean isAvailableVibrate(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);

        int ringerMode = audioManager.getRingerMode();
        // VIBRATE_SETTING_ON always allows vibration, OFF never does, and ONLY_SILENT allows it
        // only in silent or vibrate ringer mode. Any other value gives false.
        int vibrateType = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        if (vibrateType == AudioManager.VIBRATE_SETTING_ON) {
            // ベルアリ設定、ベルナシ設定
            return true;
        } else if (vibrateType == AudioManager.VIBRATE_SETTING_OFF) {
            // サイレント設定
            return false;
        } else if (vibrateType == AudioManager.VIBRATE_SETTING_ONLY_SILENT &&
                (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            // バイブ設定(かつサイレント)
            return true;
        }
        return false;
    }

    /**
     * ダイアログフラグメント作成
     */
    private void createFragmentDialog(int id) {
        // Any id other than the two handled below returns without showing a dialog.
        String msgTxt = null;
        switch (id) {
            case ONCE_ALARM_DIALOG:
                Logger.v(TAG, "id = ONCE_ALARM_DIALOG");
                msgTxt = local_notification_message;
                break;
            case SNOOZE_ALARM_DIALOG:
                Logger.v(TAG, "id = SNOOZE_ALARM_DIALOG");
                msgTxt = local_notification_message;
                // A snooze alarm shows the same message with a snooze line added.
                msgTxt += "\nスヌーズ";
                break;
            default:
                return;
        }

        // DialogFragment作成
        MyDialogFragment.Builder builder = new MyDialogFragment.Builder(this);
        // Positive opens the app and negative closes; requestCode carries the dialog kind back to
        // the callback.
        builder
                .title(R.string.app_name)
                .message(msgTxt)
                .requestCode(id)
                .positive("アプリ起動")
                .negative("閉じる").show();
    }

    //---------------------------------------------------
    // ダイアログ表示
    //---------------------------------------------------
    @Override
    public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle extras) {
        // Positive on a snooze dialog cancels both the alarm and the snooze, so no further snoozes
        // fire once the user opens the app.
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            // スヌーズアラーム停止
            if (SNOOZE_ALARM_DIALOG == requestCode)
                cancelSchedule();

            dlg_show_flag = false;
            unLock();
            // 画面ロックチェック
            if (!Util.isLockScreen(this)) {
                // 画面ロックが掛かっていない時の処理
                startKamijigenActivity();
            } else {
                // 画面ロックが掛かっている時の処理
                startBootDummyActivity();
            }
        } else {
            // 4.4以上でのみ既存のアラームを削除してからスヌーズを再登録する
            if (SNOOZE_ALARM_DIALOG == requestCode && snoozeCount < AppNativeAndroid.LN_SNOOZE_MAX) {
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                    cancelSchedule();
                setSchedule(snoozeTime * REPEAT_INTERVAL);
            }
            dlg_show_flag = false;
            unLock();
            finish();
        }
    }

    @Override
    public void onMyDialogCancelled(int requestCode, Bundle extras) {
        // Dismissing the dialog without a button closes it like the negative button but leaves the
        // snooze schedule as it is.
        dlg_show_flag = false;
        unLock();
        finish();
    }
}
