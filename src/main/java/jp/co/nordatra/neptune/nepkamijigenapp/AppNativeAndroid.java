/*
 * Connects a Cocos2d-x game to Android through static methods that the native side calls, plus
 * native callbacks declared here for results. The methods show dialogs and progress, schedule and
 * cancel alarm and anime notifications with AlarmManager, keep their settings in SharedPreferences
 * files, play voice clips with a level meter, turn accelerometer samples into shake and tilt
 * events, check permissions and read calendar events. Scheduling depends on state that
 * AndroidNativeInitAppCall sets up: the holiday tables from a JSON asset and the notification id
 * layout from updateLocalNotificationInfo. Each scheduled notification id is also its
 * PendingIntent request code, and the type and date of each id are recorded in one preferences
 * file so later passes can find duplicates and past entries. Dialog and progress work is posted to
 * MainichiComApplication.MainActivity_Handler, and most methods read
 * MainichiComApplication.MainActivity_Context, so it must be set before they run.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Cipher;
import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ基本処理クラス
 */
public class AppNativeAndroid extends Cocos2dxActivity {

    /**
     * Log tag passed to Logger.v in this class.
     */
    private static final String TAG = AppNativeAndroid.class.getSimpleName();

    /**
     * Multiplying an angle in radians by this gives degrees, since the value is 180 divided by pi.
     */
    protected static final double RAD2DEG = 180 / 3.1415926535897932384626433832795028841971693993751;

    // ローカルプッシュ通知対応 ------
    public static final int LN_TYPE_ALARM = 0;              // アラーム
    /**
     * Type values are stored with each scheduled id and compared in AndroidNativeCancelSameDate,
     * where the lower value wins a same-minute clash, so these numbers also act as priorities.
     */
    public static final int LN_TYPE_PREPARATION = 1;        // いってらっしゃい
    public static final int LN_TYPE_GOODNIGHT = 2;          // おやすみ
    public static final int LN_TYPE_APP_BOOT = 3;           // アプリ起動依頼
    /**
     * This type lies outside 0 to LN_TYPE_MAX - 1, so loops that run over the first LN_TYPE_MAX
     * values skip it. Its ids come from the fixed LN_ID_ANIME and not from the computed ranges.
     */
    public static final int LN_TYPE_ANIME = 20;             // アニメ
    /**
     * Number of types from 0 to 3. AndroidNativeCancelAlarmFromNow and
     * AndroidNativeCancelAlarmFromSetDate use it as their loop bound.
     */
    public static final int LN_TYPE_MAX = 4;                // 通知種別の数

    /**
     * Request code of the activity PendingIntent given to setAlarmClock as its show intent. Every
     * alarm clock entry uses this one code, so with FLAG_UPDATE_CURRENT they all share a single
     * show intent.
     */
    public static int ALARM_CLOCK_REQUEST_CODE = 114514; // アラームクロック識別するためのリクエストコード
    /**
     * Voice name saved when AndroidNativeSetAlarm or AndroidNativeSetAnimeSchedule gets a null
     * voice.
     */
    public static String NOTICE_DEFAULT_VOICE = "notice_default"; // デフォルトの通知ボイス
    /**
     * Prefix of each alarm type's own preferences file. For example, type 1 reads and writes the
     * file "ALARM_TYPE_1", which holds the keys below.
     */
    public static String P_SAVEKEY_ALARM_TYPE_PREFIX = "ALARM_TYPE_"; // 識別後keyにつけるプレフィックス
    public static String P_SAVEKEY_ALARM_SETFLAG = "ALARM_SETFLAG"; // アラームON/OFFフラグ
    public static String P_SAVEKEY_ALARM_YEAR = "ALARM_YEAR"; // 年
    public static String P_SAVEKEY_ALARM_MONTH = "ALARM_MONTH"; // 月
    public static String P_SAVEKEY_ALARM_DAY = "ALARM_DAY"; // 日
    public static String P_SAVEKEY_ALARM_HOUR = "ALARM_HOUR"; // 時
    public static String P_SAVEKEY_ALARM_MINUTE = "ALARM_MINUTE"; // 分
    public static String P_SAVEKEY_ALARM_SECOND = "ALARM_SECOND"; // 秒
    public static String P_SAVEKEY_ALARM_SNOOZE = "ALARM_SNOOZE"; // スヌーズ回数
    public static String P_SAVEKEY_ALARM_VOICE = "ALARM_VOICE"; // 音声
    public static String P_SAVEKEY_IS_ALARM_BOOT = "IS_ALARM_BOOT"; //  アラームブート設定
    /**
     * Keys from here to P_SAVEKEY_ALARM_SNOOZE_COUNT live in the per-type file, not in the common
     * one.
     */
    public static String P_SAVEKEY_ALARM_GROUP_NUM = "ALARM_GROUP_NUM"; // ボイスのグループ番号
    public static String P_SAVEKEY_VOICE_VOLUME = "ALARM_VOICE_VOLUME"; // ボリューム設定

    /**
     * Set back to 0 each time AndroidNativeSetAlarm saves a type, on both the scheduling path and
     * the no-permission path.
     */
    public static String P_SAVEKEY_ALARM_SNOOZE_COUNT = "ALARM_SNOOZE_COUNT"; // スヌーズ回数記録

    /**
     * Name of the single preferences file shared by all alarm types. It holds the weekday mask,
     * the holiday switches, the non-repeat switch and the belonging settings.
     */
    public static String P_SAVEKEY_ALARM_COMMON_PREFIX = "ALARM_TYPE_COMMON"; // アラーム全部に共通の設定であることを示すプレフィックス
    /**
     * Bit i of the stored int turns on weekday i, with 0 for Sunday. For example, the default 0x3e
     * sets bits 1 to 5, which is Monday to Friday.
     */
    public static String P_SAVEKEY_ALARM_WEEK_LIST = "ALARM_WEEK_LIST"; // 曜日指定 0-6:日曜-土曜
    public static String P_SAVEKEY_ALARM_PUBLIC_HOLIDAY = "ALARM_PUBLIC_HOLIDAY"; // 曜日指定が祝日にも適用されるならtrue
    public static String P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF = "ALARM_PUBLIC_HOLIDAY_OFF"; // 祝日をスキップするならtrue
    /**
     * When true, AndroidNativeSetAlarm schedules a single notification that ignores weekday and
     * holiday filters, and AndroidNativeCheckAlarmAutoSet does not reschedule it.
     */
    public static String P_SAVEKEY_ALARM_NOT_REPEAT = "ALARM_NOT_REPEAT";

    /**
     * Bit flags from AndroidNativeSaveBelongs. AndroidNativeGetAlarmBelongs returns 3, bits 0 and
     * 1, when nothing has been saved.
     */
    public static String P_SAVEKEY_ALARM_BELONG_LIST = "ALARM_BELONG_LIST"; // 所属
    public static String P_SAVEKEY_ALARM_BELONG_ETC = "ALARM_BELONG_ETC"; // その他所属先
    /**
     * Key prefixes inside the ALARM_NOTICE_LIST file, each followed by a notification id. For id
     * 5, "ALARM_NOTICE_TYPE_5" holds its type and "ALARM_NOTICE_DATE_5" holds its
     * "year/month/day/hour/minute/second" string, with a 0-based month.
     */
    public static String P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX = "ALARM_NOTICE_TYPE_"; // 通知種別
    public static String P_SAVEKEY_ALARM_NOTICE_LIST = "ALARM_NOTICE_LIST"; // 通知リスト
    public static String P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX = "ALARM_NOTICE_DATE_"; // 通知日付リスト

    // アニメ通知の保存キー
    public static String P_SAVEKEY_ANIME_COMMON_PREFIX = "ANIME_TYPE_COMMON";
    /**
     * Prefix of the per-slot anime files, so slot n uses "ANIME_n" with n from 0 to
     * ANIME_ENTRY_MAX - 1.
     */
    public static String P_SAVEKEY_ANIME_PREFIX = "ANIME_";
    public static String P_SAVEKEY_ANIME_SETFLAG = "ANIME_SETFLAG";
    public static String P_SAVEKEY_ANIME_TITLE = "ANIME_TITLE";
    public static String P_SAVEKEY_ANIME_TITLE_OPTION = "ANIME_TITLE_OPTION";
    public static String P_SAVEKEY_ANIME_ST_YEAR = "ANIME_ST_YEAR";
    public static String P_SAVEKEY_ANIME_ST_MONTH = "ANIME_ST_MONTH";
    public static String P_SAVEKEY_ANIME_ST_DAY = "ANIME_ST_DAY";
    public static String P_SAVEKEY_ANIME_ST_HOUR = "ANIME_ST_HOUR";
    public static String P_SAVEKEY_ANIME_ST_MINUTE = "ANIME_ST_MINUTE";
    public static String P_SAVEKEY_ANIME_END_YEAR = "ANIME_END_YEAR";
    public static String P_SAVEKEY_ANIME_END_MONTH = "ANIME_END_MONTH";
    public static String P_SAVEKEY_ANIME_END_DAY = "ANIME_END_DAY";
    public static String P_SAVEKEY_ANIME_END_HOUR = "ANIME_END_HOUR";
    public static String P_SAVEKEY_ANIME_END_MINUTE = "ANIME_END_MINUTE";
    public static String P_SAVEKEY_ANIME_VOICE = "ANIME_VOICE";
    /**
     * Minutes before the start time at which AndroidNativeSetAnimeSchedule fires the notification.
     */
    public static String P_SAVEKEY_ANIME_NOTICE_BEFORE_MINUTE = "ANIME_NOTICE_BEFORE_MINUTE";
    public static String P_SAVEKEY_ANIME_VOICE_VOLUME = "ANIME_VOICE_VOLUME";
    /**
     * Kept in the ANIME_TYPE_COMMON file, not in the per-slot files. It reads as true when it was
     * never written.
     */
    public static String P_SAVEKEY_ANIME_NOTICE_ENABLED = "ANIME_NOTICE_ENABLED";

    // アラーム画面から呼び出される情報の読み出し用
    public static String INTENT_ALARM_TYPE = "ALARM_TYPE";         // 通知種別
    /**
     * Extra keys that getAlarmPendingIntent puts on the broadcast intent for each notification.
     */
    public static String INTENT_ALARM_ID = "ALARM_ID";              // アラーム識別子
    public static String INTENT_ALARM_MESSAGE = "ALARM_MESSAGE";      // アラーム通知のメッセージ
    public static String INTENT_ALARM_SNOOZE_FLAG = "ALARM_SNOOZE_FLAG"; // スヌーズ通知フラグ

    /**
     * First id of each type's block of notification ids, set by updateLocalNotificationInfo. Each
     * block holds _ln_repeat_max ids.
     */
    private static int _ln_id_alarm = 0;
    private static int _ln_id_preparation = 0;
    private static int _ln_id_goodnight = 0;
    private static int _ln_id_app_boot = 0;

    /**
     * Ids per type, equal to _ln_repeat_day_max times LN_1DAY_MAX.
     */
    private static int _ln_repeat_max = 0;    // 各通知の最大回数

    /**
     * Days scheduled per type when the alarm has snooze on. With this value, 4 times 2 gives 8 ids
     * per type.
     */
    private static final int LN_REPEAT_DAY_MAX = 4;         // ローカル通知 多重設置日数最大(スヌーズ分)
    /**
     * Days scheduled when snooze is off. This gives 17 times 2, or 34 ids per type.
     */
    private static final int LN_REPEAT_DAY_MAX2 = 17;        // ローカル通知 多重設置日数最大(多重設置分)

    /**
     * Each scheduled day takes an id pair. AndroidNativeSetAlarm fills the even id of the pair,
     * and AndroidNativeCancelAlarm cancels both the even and the odd id.
     */
    private static final int LN_1DAY_MAX = 2;     // 1回の多重設置あたり数(×2はスヌーズ確保のため)

    /**
     * Either LN_REPEAT_DAY_MAX or LN_REPEAT_DAY_MAX2, chosen by updateLocalNotificationInfo. It is
     * 0 until that method first runs.
     */
    private static int _ln_repeat_day_max = 0; // 多重設置日数

    /**
     * Anime slot n uses id 156 + n, so slots 0 to 9 take 156 to 165. With the larger layout, the
     * last computed block (app boot) ends at 135, so the ranges do not overlap.
     */
    private static final int LN_ID_ANIME = 156;                   // アニメのローカル通知ID
    // --------------

    public static final int ANIME_ENTRY_MAX = 10;  // アニメ登録最大数
    /**
     * Defined here but not read anywhere in this class.
     */
    public static final int LN_SNOOZE_MAX = 10;   // スヌーズ最大回数
    /**
     * Request code for the calendar insert and view activities started by AndroidNativeAddSchedule
     * and AndroidNativeEditSchedule.
     */
    public static final int RETURN_INTENT = 0;  // インテントからのコールバック用

    /**
     * Set in onCreate to the running activity instance.
     */
    private static Cocos2dxActivity _gMyActivity; // アクティビティ

    /**
     * Maps a year, as a string, to its spring and autumn holiday dates. The key "0" is the
     * fallback entry that AndroidNativeSetAlarm reads when the current year has no entry.
     */
    private static HashMap<String, ShunbunShubunHolidayInfo> _shunbunShubunHolidayMap = new HashMap<String, ShunbunShubunHolidayInfo>(); // 春分の日, 秋分の日ハッシュ
    /**
     * Keys are packed date or weekday codes built in AndroidNativeInitAppCall. The value is always
     * "1", so only whether a key is present matters.
     */
    private static HashMap<String, String> _publicHolidayMap = new HashMap<String, String>(); // 祝日ハッシュ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity is created first, and then the static handle is stored for code that
        // needs the activity.
        super.onCreate(savedInstanceState);
        _gMyActivity = this;
    }

    public static float fabs(float v) {
        // Absolute value used by setCurAccel. For example, -0.3f gives 0.3f.
        return (v > 0) ? v : -v;
    }


    /**
     * ネイティブOSにダイアログ表示を依頼します。
     * @param title タイトル
     * @param message　メッセージ
     * @param btn1　ボタン1
     * @param btn2　ボタン2
     * @param btn3　ボタン3
     */
    public static void AndroidNativeDialog(final String title, final String message, final String btn1, final String btn2, final String btn3) {
        // The builder and show() run inside a runnable posted to the main handler, so the dialog
        // is built on that handler's thread whichever thread called this method.
        MainichiComApplication.MainActivity_Handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
                // The dialog cannot be dismissed with Back or an outside tap, so a button press,
                // reported through onDialogFinish, is the only way it closes.
                alertDlg.setCancelable(false);
                if (title != null) {
                    alertDlg.setTitle(title);
                }
                if (message != null) {
                    alertDlg.setMessage(message);
                }
                // Buttons are nested: btn2 is added only when btn1 is given, and btn3 only when
                // btn2 is given. With btn1 null, no button is added. The results are 0 for
                // positive, 1 for negative and 2 for neutral.
                if (btn1 != null) {
                    alertDlg.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whichButton) {
                            onDialogFinish(0); // 選択ボタン返却
                        }
                    });
                    if (btn2 != null) {
                        alertDlg.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int whichButton) {
                                onDialogFinish(1); // 選択ボタン返却
                            }
                        });
                        if (btn3 != null) {
                            alertDlg.setNeutralButton(btn3, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    onDialogFinish(2); // 選択ボタン返却
                                }
                            });
                        }
                    }
                }
                alertDlg.show();
            }
        });
    }

    /**
     * One field shared by the spinner and the horizontal bar. Whichever show ran last is the
     * dialog that AndroidNativeProgressHide and AndroidNativeProgressBarSetProgress act on.
     */
    public static ProgressDialog progressDialog = null; // プログレスバーインスタンス格納用

    /**
     * ネイティブOSに通信中ダイアログ表示を依頼します。
     * @param message　メッセージ
     */
    public static void AndroidNativeProgressShow(final String message) {
        MainichiComApplication.MainActivity_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Assigns a new dialog to the shared field. Hide acts only on the dialog held in
                // the field at the moment it runs.
                progressDialog = new ProgressDialog(getContext());
                if (message != null) {
                    progressDialog.setMessage(message);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * ネイティブOSに通信中ダイアログ非表示を依頼します。
     */
    public static void AndroidNativeProgressHide() {
        // Hide is also posted, so it runs after any show runnable already in the queue. If it ran
        // directly, it could find the field still null and the later show would stay on screen.
        MainichiComApplication.MainActivity_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Setting the field to null after dismiss makes a second hide, or a progress
                // update, do nothing.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * ネイティブOSにプログレスバーの表示を依頼します。
     * @param title タイトル
     */
    public static void AndroidNativeProgressBarShow(final String title) {
        // Same flow as AndroidNativeProgressShow, but with STYLE_HORIZONTAL, so the dialog shows a
        // bar that AndroidNativeProgressBarSetProgress updates.
        MainichiComApplication.MainActivity_Handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getContext());
                if (title != null) {
                    progressDialog.setMessage(title);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * ネイティブOSにプログレスバーの進捗表示を依頼します。
     * @param current ダウンロード済みファイルのバイト数
     * @param total ダウンロード済みファイルの合計バイト数
     */
    public static void AndroidNativeProgressBarSetProgress(final int current, final int total) {
        // This method is not posted. It runs on the calling thread and does nothing until the show
        // runnable has assigned the field.
        if (progressDialog != null) {
            // Max is set before progress, so current is measured against the new total. For
            // example, total 2000 and current 500 shows a quarter of the bar.
            progressDialog.setMax(total);
            progressDialog.setProgress(current);
        }
    }


    /**
     * ネイティブから、ドキュメントディレクトリ絶対パスを取得する
     * @return String
     */
    @RequiresApi(19)
    public static String AndroidNativeGetDocumentsDirectoryPath() {
        // Reads the app-specific Documents folder on external storage.
        String documentsDirectory = MainichiComApplication.MainActivity_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        // A trailing slash is added so callers can append a file name directly. For example,
        // ".../Documents" becomes ".../Documents/".
        if (!documentsDirectory.endsWith("/")) {
            documentsDirectory += "/";
        }
        return documentsDirectory;
    }

    /**
     * Holds month * 100 + day for each holiday. For example, month 3, day 20 is stored as 320, and
     * month 9, day 22 as 922.
     */
    private static class ShunbunShubunHolidayInfo {
        public int spring = 0;
        public int autumn = 0;
    }

    /**
     * アプリ起動時に呼び出されます。アセットファイルの読み込み等を行います。
     * @param assetName アセット名
     */
    public static void AndroidNativeInitAppCall(String assetName) {
        // playservices セキュリティプロバイダ インストール (Android4.4以下用)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The Play services security provider is updated only below Lollipop. If the update
            // fails, the error is printed and startup goes on.
            try {
                ProviderInstaller.installIfNeeded(MainichiComApplication.MainActivity_Context);
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                // installIfNeeded での例外の取得が必要
                e.printStackTrace();
            }
        }

        // The saved snooze value of the main alarm picks the id layout before anything else uses
        // the ids. The counts and cancels done later must use the same layout that was in effect
        // when those alarms were scheduled.
        boolean isSnooze = AppNativeAndroid.AndroidNativeGetAlarmSnooze(LN_TYPE_ALARM) > 0;
        updateLocalNotificationInfo(isSnooze);

        // Declared outside the try so the finally block can close it.
        InputStream is = null;
        JSONArray jsonArray = null;

        try {
            // json読み込み 整理
            is = MainichiComApplication.MainActivity.getAssets().open("json/" + assetName);
            // The whole asset is copied into memory in 8 KB reads before it is decrypted or
            // parsed.
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int size;
            while ((size = is.read(buf)) != -1) {
                bs.write(buf, 0, size);
            }
            // split takes a regular expression, so Pattern.quote makes "." a literal dot. fname[1]
            // is the text after the first dot. For example, "holiday.bin" gives "bin". A name with
            // no dot has no fname[1], and the exception is caught below.
            String fname[] = assetName.split(Pattern.quote("."));
            byte[] data = bs.toByteArray();
            // Only a .bin extension is passed through Cipher.decryption. Any other extension is
            // parsed as plain UTF-8 JSON.
            if (fname[1].equals("bin")) { // 暗号化バイナリをデコードする
                data = Cipher.decryption(data);
            }
            JSONObject jsonData = new JSONObject(new String(data, "UTF-8"));

            try {
                // 春分の日・秋分の日
                jsonArray = jsonData.getJSONArray("shunbun_shubun");
                // Integer division drops a trailing group that has fewer than five values.
                int max = jsonArray.length() / 5;
                // Cleared so that running init again replaces the table instead of adding to it.
                _shunbunShubunHolidayMap.clear();
                for (int i=0; i < max; i++) {
                    int key = jsonArray.getInt(i * 5 + 0);
                    // When a year appears twice, the first entry is kept and later ones are only
                    // logged.
                    if (_shunbunShubunHolidayMap.containsKey(String.valueOf(key)) == true) {
                        // キーの重複
                        Logger.v(TAG, "キーの重複 key: " + key);
                        continue;
                    }
                    ShunbunShubunHolidayInfo info = new ShunbunShubunHolidayInfo();
                    info.spring = jsonArray.getInt(i * 5 + 1) * 100 + jsonArray.getInt(i * 5 + 2);
                    info.autumn = jsonArray.getInt(i * 5 + 3) * 100 + jsonArray.getInt(i * 5 + 4);
                    _shunbunShubunHolidayMap.put(String.valueOf(key), info);
                }

                // 祝日
                jsonArray = null;
                // Each entry is one table variant, and the first match wins. An entry with
                // this_year matches that exact year. An entry with less_than matches years up to
                // and including that value. An entry with neither matches any year, so it belongs
                // last in the list.
                JSONArray list = jsonData.getJSONArray("public_holidays");
                // The year comes from the clock at startup. If the year changes while the app
                // runs, the table chosen here stays in use.
                Calendar calender = Calendar.getInstance();
                calender.setTimeInMillis(System.currentTimeMillis());
                int year  = calender.get(Calendar.YEAR);
                for (int i=0, max2=list.length(); i < max2; i++) {
                    JSONObject info = list.getJSONObject(i);
                    if (info.has("this_year")) {
                        if (year == info.getInt("this_year")) {
                            jsonArray = info.getJSONArray("table");
                            break;
                        }
                    } else {
                        if (info.has("less_than")) {
                            if (year <= info.getInt("less_than")) {
                                jsonArray = info.getJSONArray("table");
                                break;
                            }
                        } else {
                            jsonArray = info.getJSONArray("table");
                            break;
                        }
                    }
                }
                // When no variant matches, the method returns before clearing, so any holiday
                // table loaded earlier is kept.
                if (jsonArray == null) {
                    return;
                }
                int count = jsonArray.length();
                _publicHolidayMap.clear();
                JSONArray a;
                for (int i=0; i < count; i++) {
                    // Each "list" holds month, day, week ordinal and weekday + 1. Values of 0 or
                    // less become 0, so a fixed date leaves the last two fields 0 and a moving
                    // holiday leaves day 0.
                    a = jsonArray.getJSONObject(i).getJSONArray("list");

                    int m = (a.getInt(0) > 0) ? a.getInt(0) : 0;
                    int d = (a.getInt(1) > 0) ? a.getInt(1) : 0;
                    int nm = (a.getInt(2) > 0) ? a.getInt(2) : 0;
                    int nd = (a.getInt(3) > 0) ? a.getInt(3) : 0;
                    // Packs the fields into one key. A fixed date such as month 1, day 1 gives
                    // 101. The second Monday of month 1 (Monday is weekday 1, so nd = 2, with nm =
                    // 2, m = 1) gives 2020100. AndroidNativeSetAlarm builds matching keys.
                    int key = nd * 1000000 +  nm * 10000 + m * 100 + d;
                    if (_publicHolidayMap.containsKey(String.valueOf(key)) == true) {
                        // キーの重複
                        Logger.v(TAG, "キーの重複 key: " + key);
                        continue;
                    }
                    // m 月 d 日 nm 第何週 nd 曜日+1
                    _publicHolidayMap.put(String.valueOf(key), "1");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lays out four blocks of ids, one after another. With snooze off, 34 ids per type gives alarm
     * 0 to 33, preparation 34 to 67, goodnight 68 to 101 and app boot 102 to 135. With snooze on,
     * the blocks start at 0, 8, 16 and 24.
     */
    private static void updateLocalNotificationInfo(boolean isSnooze) {
        _ln_repeat_day_max = isSnooze ? LN_REPEAT_DAY_MAX : LN_REPEAT_DAY_MAX2;
        _ln_repeat_max = _ln_repeat_day_max * LN_1DAY_MAX;

        _ln_id_alarm         = 0;
        _ln_id_preparation   = _ln_id_alarm + _ln_repeat_max;
        _ln_id_goodnight     = _ln_id_preparation + _ln_repeat_max;
        _ln_id_app_boot      = _ln_id_goodnight + _ln_repeat_max;
    }

    /**
     * Counts the scheduled days that still have a live PendingIntent by checking only the even id
     * of each day. For example, with 4 days and base 0, it checks ids 0, 2, 4 and 6. It returns -1
     * for a type without an id block.
     */
    private static int getLocalNotificationCount(int type) {
        int id = getLocalNotificationTypeToID(type);
        if (id < 0) {
            return -1;
        }

        int count = 0;
        for (int i = 0; i < _ln_repeat_day_max; i++) {
            if (isSetPending(type, id + i * 2) != false) {
                count++;
            }
        }

        return count;
    }

    /**
     * The four methods from here are implemented in the native library. Java only declares them.
     */
    public static native boolean GetAppDefineDebugModeFlag(); // デバッグモードであるかを返します

    public static native boolean GetAppDefineAnalyticsDebugModeFlag();  // 解析デバッグモードであるかを返します

    public static native boolean GetAppDefinePurchaseDebugModeFlag();  // 課金デバッグモードであるかを返します

    public static native int GetAppDefinePushNotificationProductionFlag();  // プッシュ通知の正式可否

    /**
     * 通知種別から通知IDを取得します。
     * @param type 通知種別
     * @return 通知ID 該当しない種別なら-1
     */
    public static int getLocalNotificationTypeToID(int type) {
        // Any other value maps to -1, including a type carrying the 0x100 flag from
        // AndroidNativeCheckAlarmNoticeAfterSets. This is why AndroidNativeCheckAlarmAutoSet masks
        // types with 0xff before cancelling.
        switch (type) {
            default:
                return (-1);
            case LN_TYPE_ALARM:
                return _ln_id_alarm;
            case LN_TYPE_PREPARATION:
                return _ln_id_preparation;
            case LN_TYPE_GOODNIGHT:
                return _ln_id_goodnight;
            case LN_TYPE_APP_BOOT:
                return _ln_id_app_boot;
            case LN_TYPE_ANIME:
                return LN_ID_ANIME;
        }
    }

    /**
     * Joins ints with commas. For example, {1, 2, 3} gives "1,2,3". Null or empty input gives an
     * empty string.
     */
    private static String convArrayToPreferenceString(int[] input) {
        if ((input == null) || (input.length == 0)) {
            return "";
        } else {
            StringBuffer s = new StringBuffer();
            for (int val : input) {
                s.append(val + ",");
            }
            String sval = s.toString();
            // Removes the comma left after the last value.
            return sval.substring(0, sval.length() - 1);
        }
    }

    private static int[] convPreferenceStringToArray(String input) {
        if (input == "") {
            return new int[0];
        }
        // Splits on commas and parses each part. For example, "4,0,7" gives {4, 0, 7}. A part that
        // is not a number throws NumberFormatException.
        String[] apartInput = input.split(",");
        int[] num = new int[apartInput.length];
        for (int index = 0; index < apartInput.length; index++) {
            num[index] = Integer.parseInt(apartInput[index]);
        }
        return num;
    }

    /**
     * アラーム設定の優先順位配列を返します。
     * @return アラーム設定の優先順位配列
     */
    private static int[] getAlarmOrderPriority() {
        // A new array is returned on each call, because AndroidNativeCheckAlarmNoticeAfterSets ORs
        // the 0x100 flag into its elements.
        return new int[] {LN_TYPE_ALARM, LN_TYPE_PREPARATION, LN_TYPE_GOODNIGHT};
    }

    /**
     * 通知の日付が優先順位の高いアラームの設定日と一致するかを返します。
     * @param type アラーム種
     * @return 設定日が同じならtrue
     */
    public static boolean AndroidNativeSameDates( int type )
    {
        // Finds the type's place in the priority order. Its saved next-ring time is then compared
        // with the saved time of every type ahead of it.
        int[] priOrder = getAlarmOrderPriority();
        int idx = -1;
        for ( int i=0; i < priOrder.length; i++ )
        {
            if ( type == priOrder[i] )
            {
                // idx points at the type just ahead. For the first type (alarm), idx is -1, so it
                // has nothing to yield to and the method returns false. A type not in the list
                // also returns false.
                idx = i - 1;
                break;
            }
        }
        if ( idx < 0 )
        {
            return false;
        }

        boolean same = false;
        // The comparison covers year, month, day, hour and minute, and ignores seconds. A type
        // that was never saved reads as -1/-1/-1/0/0, which matches no real date.
        final String targetDate = AndroidNativeGetAlarmYear( type ) + "/" + AndroidNativeGetAlarmMonth( type ) + "/" + AndroidNativeGetAlarmDay( type ) + "/" + AndroidNativeGetAlarmHour( type ) + "/" + AndroidNativeGetAlarmMinute( type );
        // Walks toward the highest priority. For example, goodnight is compared with preparation
        // first and then with alarm, and the first match ends the loop.
        for ( int i=idx; i >= 0; i-- )
        {
            final int next = priOrder[i];
            String nextDate = AndroidNativeGetAlarmYear( next ) + "/" + AndroidNativeGetAlarmMonth( next ) + "/" + AndroidNativeGetAlarmDay( next ) + "/" + AndroidNativeGetAlarmHour( next ) + "/" + AndroidNativeGetAlarmMinute( next );
            if ( targetDate.equals( nextDate ) ) {
                same = true;
                break;
            }
        }
        return same;
    }

    /**
     * アラーム設定を行います。
     * @param type アラームタイプ
     * @param alarmHour アラーム設定時
     * @param alarmMinute アラーム設定分
     * @param snoozeMinute スヌーズの感覚
     * @param voice アラームで鳴らすボイスリスト
     * @param voiceVolume ボリューム設定
     * @param weekList アラームの繰り返し曜日リスト
     * @param publicHoliday 祝日を含むか否か
     * @param publicHolidayOff 祝日はスキップするか否か
     * @param notRepeat アラームの繰り返しをしないか
     * @param groupNum ボイスのグループ番号
     */
    public static void AndroidNativeSetAlarm(int type, int alarmHour, int alarmMinute, int snoozeMinute, String voice, int voiceVolume, int weekList, boolean publicHoliday, boolean publicHolidayOff, boolean notRepeat, int groupNum) {

        // 同Requesrcodeあるいはタイマー切れしていないアラーム情報が残っているのなら、クリアする
        if (AndroidNativeIsSetAlarm(type) != false) {
            // When a higher-priority alarm is saved for the same minute, this type is left as it
            // is.
            if (AndroidNativeSameDates(type) != false) {
                return;
            }

            // 登録日数の確認
            int entryed = getLocalNotificationCount(type);
            // entryed is the number of days still pending, or -1 for an unknown type.
            Logger.v(TAG, "entryed: "+entryed);
            // When every day is still pending, the method returns without touching the existing
            // notifications or the saved settings.
            if (entryed == _ln_repeat_day_max) {
                // 再登録はいらない
                return;
            }

            // スヌーズ回数以下の登録の場合は、全削除する
            AndroidNativeCancelAlarm(type, false);
        }

        // Only the main alarm changes the layout. A snooze value above 0 picks 4 days, and 0 picks
        // 17. This comes after the cancel above, so that cancel used the old layout. It moves the
        // id base of every type.
        if (type == LN_TYPE_ALARM) {
            // アラームタイプの場合、スヌーズ回数で与える登録日を変える
            updateLocalNotificationInfo(snoozeMinute > 0);
        }

        // Read after the possible layout change, so the new ids follow the new layout.
        int id_base = getLocalNotificationTypeToID(type);
        if (id_base < 0) {
            return;
        }

        // Both the save branch and the scheduling loop below store the default name instead of
        // null.
        if (voice == null) {
            voice = NOTICE_DEFAULT_VOICE;
        }

        // 通知許可の有無を確認
        // A repeating alarm with no weekday chosen and holidays left out has no day to ring on.
        if (AndroidNativeGetNotificationPermission() == false
                || (notRepeat == false && (weekList & 0x7f) == 0 && (publicHoliday == false || publicHolidayOff == true))) {
            // Without notification permission, or without a day, nothing is scheduled. The
            // settings are still saved with the flag off and today's date, so they can be
            // restored later.
            Calendar calendar = Calendar.getInstance();
            // On this path, SETFLAG is written false, so AndroidNativeIsSetAlarm reports the alarm
            // as off and AndroidNativeCheckAlarmAutoSet will not reschedule it. The date saved is
            // today, not a ring date.
            calendar.setTimeInMillis(System.currentTimeMillis());

            SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(P_SAVEKEY_ALARM_SETFLAG, false); // アラームOFF
            editor.putInt(P_SAVEKEY_ALARM_YEAR, calendar.get(Calendar.YEAR));
            editor.putInt(P_SAVEKEY_ALARM_MONTH, calendar.get(Calendar.MONTH) + 1); // おそらく1月を0起算で返されるので、+1
            editor.putInt(P_SAVEKEY_ALARM_DAY, calendar.get(Calendar.DAY_OF_MONTH));
            editor.putInt(P_SAVEKEY_ALARM_HOUR, alarmHour);
            editor.putInt(P_SAVEKEY_ALARM_MINUTE, alarmMinute);
            editor.putInt(P_SAVEKEY_ALARM_SECOND, calendar.get(Calendar.SECOND));
            editor.putInt(P_SAVEKEY_ALARM_SNOOZE, snoozeMinute);
            editor.putString(P_SAVEKEY_ALARM_VOICE, voice);
            editor.putBoolean(P_SAVEKEY_IS_ALARM_BOOT, false);
            editor.putInt(P_SAVEKEY_ALARM_GROUP_NUM, groupNum);
            editor.putInt(P_SAVEKEY_VOICE_VOLUME, voiceVolume);
            editor.putInt(P_SAVEKEY_ALARM_SNOOZE_COUNT, 0); // 新規作成時のみスヌーズカウントをリセット
            editor.apply(); // 非同期で保存

            // 共通情報取得
            SharedPreferences pref = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt(P_SAVEKEY_ALARM_WEEK_LIST, weekList);
            ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, publicHoliday);
            ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, publicHolidayOff);
            ed.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, notRepeat);
            ed.apply(); // 非同期で保存

            return;
        }

        // Getting the system AlarmManager is the point where scheduling starts, after the
        // early-return checks above.
        AlarmManager alarmMgr = (AlarmManager)MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE);

        Calendar nowcal = Calendar.getInstance();
        nowcal.setTimeInMillis(System.currentTimeMillis());

        int nh = nowcal.get(Calendar.HOUR_OF_DAY);
        int nm = nowcal.get(Calendar.MINUTE);
        int ns = nowcal.get(Calendar.SECOND);
        // Current time of day in seconds. For example, 07:30:15 gives 27015.
        int now = ((nh * 60) + nm) * 60 + ns;

        // Alarm time in seconds with seconds set to 0. An alarm at or before the current second
        // moves to the next day. For example, 07:00 is 25200. At 07:30:15 this becomes 111600, so
        // dt is 84585 and the first candidate is 07:00:00 tomorrow.
        int target = (alarmHour * 60 + alarmMinute) * 60;
        if (now >= target) {
            target += 24 * 60 * 60; // 次の日
        }
        int dt = target - now;

        // Moves the calendar forward by the elapsed seconds, so it lands on the alarm minute with
        // 0 seconds.
        nowcal.add(Calendar.SECOND, dt);

        Map<String, String> wl = new HashMap();
        // Weekdays allowed, as string keys 0 to 6. For example, weekList 0x3e gives keys "1" to
        // "5". A one-shot alarm allows all seven days.
        int weekBits = (notRepeat != false) ? 0x7f : weekList;   // 繰り返さない場合は全曜日を有効
        for (int i = 0; i < 7; i++) {
            if (((weekBits>>i) & 1) != 0) {
                wl.put(String.valueOf(i), "1");
            }
        }

        boolean saveFlag = false;
        // Millisecond time of the current candidate day. Each step below adds exactly 24 hours of
        // milliseconds.
        long nextmsec = nowcal.getTimeInMillis();
        // Number of days to schedule. Skipped days do not raise i, so sparse choices look further
        // ahead. For example, Mondays only with 17 days reaches about 17 weeks out.
        int max = (notRepeat != false) ? 1 : _ln_repeat_day_max;
        int i = 0;
        while (i < max) {
            nowcal.setTimeInMillis(nextmsec);


            // wno runs 0 for Sunday to 6 for Saturday. weekcount is the occurrence of that weekday
            // within the month, such as 2 for the second Monday.
            int wno = nowcal.get(Calendar.DAY_OF_WEEK) - 1;
            int weekcount = nowcal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            int year = nowcal.get(Calendar.YEAR);
            int month = nowcal.get(Calendar.MONTH) + 1;
            int day = nowcal.get(Calendar.DAY_OF_MONTH);
            int hour = nowcal.get(Calendar.HOUR_OF_DAY);
            int minute = nowcal.get(Calendar.MINUTE);

            // Built the same way as the moving-holiday keys in AndroidNativeInitAppCall. For
            // example, the second Monday of month 1 gives 2 * 1000000 + 2 * 10000 + 100 = 2020100.
            int dayWeekInfo = ((wno + 1) * 1000000) + weekcount * 10000 + month * 100; // (曜日(0-6:日-土) + 1)*1000000 + 第何週*10000 + 月*100

            // weekcount is reused here as month * 100 + day. For example, month 11, day 3 gives
            // 1103. This form matches both the fixed-date holiday keys and the equinox values.
            weekcount = month * 100 + day;
            // Looks up the current year's equinox entry. When that year has no entry, it reads the
            // entry stored under year 0, so one of the two must be loaded.
            ShunbunShubunHolidayInfo info = _shunbunShubunHolidayMap.get(String.valueOf(_shunbunShubunHolidayMap.containsKey(String.valueOf(year)) == true ? year : 0));
            boolean holidayFlag = (weekcount == info.spring || weekcount == info.autumn);
            if (_publicHolidayMap.containsKey(String.valueOf(dayWeekInfo)) == true) {
                holidayFlag = true;
            }
            if (_publicHolidayMap.containsKey(String.valueOf(weekcount)) == true) {
                holidayFlag = true;
            }
            // 祝日は祝日設定で、それ以外は曜日指定で除外するか判定
            boolean skipFlag = holidayFlag
                    ? (publicHoliday == false || publicHolidayOff == true)
                    : (wl.containsKey(String.valueOf(wno)) != true);
            // A holiday is skipped when holidays are off or set to skip, whatever its weekday. A
            // non-holiday is skipped when its weekday is not selected. A one-shot alarm skips
            // nothing and fires on the first candidate day.
            if (skipFlag && notRepeat == false) {
                // 曜日指定から除外された
                nextmsec += 24 * 60 * 60 * 1000;
                dt += 24 * 60 * 60;
                continue;
            }

            // Message text carried in the intent for the three alarm types. Any other type gets an
            // empty message.
            String fnVoice;
            switch (type) {
                case LN_TYPE_ALARM: {
                    fnVoice = "おはよう通知です";
                    break;
                }
                case LN_TYPE_PREPARATION: {
                    fnVoice = "いってらっしゃい通知です";
                    break;
                }
                case LN_TYPE_GOODNIGHT: {
                    fnVoice = "おやすみ通知です";
                    break;
                }
                default: {
                    fnVoice = "";
                    break;
                }
            }

            Logger.v(TAG, "アラーム発生時間 : " + dt + "秒後");

            // Uses the even id of the pair for each scheduled day. For example, the alarm block
            // starting at 0 uses id 4 for its third day. FLAG_UPDATE_CURRENT replaces the extras
            // of any intent already at that id.
            PendingIntent alarmIntent = getAlarmPendingIntent(type, id_base + i * 2, PendingIntent.FLAG_UPDATE_CURRENT, fnVoice);
            setAlarmNotice(alarmMgr, nextmsec, alarmIntent);

            // Only the first scheduled day is saved, so the stored date is the next time the alarm
            // rings. AndroidNativeSameDates and AndroidNativeCheckAlarmNoticeAfterSets both read
            // it.
            if (saveFlag == false) {
                // アラームの情報を保存
                SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(P_SAVEKEY_ALARM_SETFLAG, true); // アラームON
                editor.putInt(P_SAVEKEY_ALARM_YEAR, nowcal.get(Calendar.YEAR));
                editor.putInt(P_SAVEKEY_ALARM_MONTH, nowcal.get(Calendar.MONTH) + 1); // おそらく1月を0起算で返されるので、+1
                editor.putInt(P_SAVEKEY_ALARM_DAY, nowcal.get(Calendar.DAY_OF_MONTH));
                editor.putInt(P_SAVEKEY_ALARM_HOUR, nowcal.get(Calendar.HOUR_OF_DAY));
                editor.putInt(P_SAVEKEY_ALARM_MINUTE, nowcal.get(Calendar.MINUTE));
                editor.putInt(P_SAVEKEY_ALARM_SECOND, nowcal.get(Calendar.SECOND));
                editor.putInt(P_SAVEKEY_ALARM_SNOOZE, snoozeMinute);
                editor.putString(P_SAVEKEY_ALARM_VOICE, voice);
                editor.putBoolean(P_SAVEKEY_IS_ALARM_BOOT, false);
                editor.putInt(P_SAVEKEY_ALARM_GROUP_NUM, groupNum);
                editor.putInt(P_SAVEKEY_VOICE_VOLUME, voiceVolume);
                editor.putInt(P_SAVEKEY_ALARM_SNOOZE_COUNT, 0); // 新規作成時のみスヌーズカウントをリセット
                editor.apply(); // 非同期で保存

                // 共通情報取得
                SharedPreferences pref = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt(P_SAVEKEY_ALARM_WEEK_LIST, weekList);
                ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, publicHoliday);
                ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, publicHolidayOff);
                ed.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, notRepeat);
                ed.apply(); // 非同期で保存

                saveFlag = true;
            }

            // 通知日付を保存
            AndroidNativeSetNoticeDate(type, id_base + i * 2, nowcal);

            i++;
            // Advances both the millisecond time and the logged seconds by one day for the next
            // scheduled slot.
            nextmsec += 24 * 60 * 60 * 1000;
            dt += 24 * 60 * 60;
        }

        // Runs once after every day is scheduled, so a clash with another type's notification at
        // the same minute is settled in favor of the lower type value.
        AndroidNativeCancelSameDate();

    }

    /**
     * アラーム設定を保存します。
     * @param type アラームタイプ
     * @param alarmHour アラーム設定時
     * @param alarmMinute アラーム設定分
     * @param snoozeMinute スヌーズの感覚
     * @param weekList アラームの繰り返し曜日リスト
     * @param publicHoliday 祝日を含むか否か
     * @param publicHolidayOff 祝日はスキップするか否か
     * @param notRepeat アラームの繰り返しをしないか
     */
    public static void AndroidNativeSaveAlarm(int type, int alarmHour, int alarmMinute, int snoozeMinute, int weekList, boolean publicHoliday, boolean publicHolidayOff, boolean notRepeat) {
        // Saves only the time and snooze for this type, plus the common weekday and holiday
        // settings. It does not change the set flag or the saved date, and it does not schedule or
        // cancel any notification.
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(P_SAVEKEY_ALARM_HOUR, alarmHour);
        editor.putInt(P_SAVEKEY_ALARM_MINUTE, alarmMinute);
        editor.putInt(P_SAVEKEY_ALARM_SNOOZE, snoozeMinute);
        editor.apply(); // 非同期で保存

        // 共通情報取得
        SharedPreferences pref = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(P_SAVEKEY_ALARM_WEEK_LIST, weekList);
        ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, publicHoliday);
        ed.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, publicHolidayOff);
        ed.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, notRepeat);
        ed.apply(); // 非同期で保存
    }

    /**
     * ローカル通知をキャンセルします。
     * @param type 通知種別
     * @param id 通知ID
     */
    private static void cancelLocalNotification(int type, int id) {
        // 存在するなら破棄する
        AlarmManager alarmMgr = (AlarmManager) MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE);
        // The lookup matches on receiver and request code. FLAG_CANCEL_CURRENT cancels any
        // existing PendingIntent for that id and returns a new one that matches the same alarm.
        PendingIntent alarmIntent = getAlarmPendingIntent(type, id, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(alarmIntent);
        // Cancelling the PendingIntent itself, not only the alarm, makes isSetPending report false
        // for this id afterward.
        alarmIntent.cancel();
    }

    /**
     * アラームを解除します。
     */
    public static void AndroidNativeCancelAlarm(int type, boolean tempFlag) {

        // Uses the id layout current at call time, so it must match the layout used when the
        // alarms were set.
        int id_base = getLocalNotificationTypeToID(type);
        if (id_base < 0) {
            return;
        }

        // Cancels both ids of each day pair, the even one used by the scheduling loop and the odd
        // one.
        for (int i = 0; i < _ln_repeat_day_max; i++) {
            cancelLocalNotification(type, id_base + i * 2);
            cancelLocalNotification(type, id_base + i * 2 + 1);
        }
        // tempFlag true leaves the saved flag on. AndroidNativeCheckAlarmAutoSet relies on this,
        // because it cancels and then reschedules through AndroidNativeSetAlarm, which reads that
        // flag.
        if (tempFlag != true) {
            SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(P_SAVEKEY_ALARM_SETFLAG, false); // アラームOFF
            editor.apply(); // 非同期で保存
        }
    }

    /**
     * 同日時の重複通知をキャンセルします。種別値の小さい通知を優先して残します。
     */
    public static void AndroidNativeCancelSameDate() {

        // Records which type and id currently hold a given minute.
        class NoticeInfo {
            int type; // 通知種
            int ID;

            NoticeInfo(int t, int id) {
                type = t;
                ID = id;
            }
        }
        // Maps a minute, as "year/month/day/hour/minute", to the notification kept for it.
        HashMap<String, NoticeInfo> sameList = new HashMap<String, NoticeInfo>();


        // Anime is checked last, and its type value of 20 is above the others, so it loses any
        // clash it takes part in.
        int[] type_list = new int[] { LN_TYPE_ALARM, LN_TYPE_PREPARATION, LN_TYPE_GOODNIGHT, LN_TYPE_APP_BOOT, LN_TYPE_ANIME };
        for (int i = 0; i < type_list.length; i++) {
            int id_base = getLocalNotificationTypeToID(type_list[i]);
            if (id_base < 0) {
                continue;
            }
            // For anime, only id_base + 0, the id of slot 0, is checked. The alarm types check
            // every id in their block, both even and odd.
            int max = (type_list[i] == LN_TYPE_ANIME) ? 1 : _ln_repeat_max;
            for (int j = 0; j < max; j++) {

                int al_id = id_base + j;
                // Only ids with a live PendingIntent count. Cancelled ids may still have old
                // records in the notice list.
                if (isSetPending(type_list[i], al_id) != true) {
                    continue;
                }

                // -1 means no type was ever recorded for this id.
                int nt = AndroidNativeGetNoticeType(al_id);
                if (nt < 0) {
                    // 通知種不明
                    continue;
                }

                int[] nd = AndroidNativeGetNoticeDate(al_id);
                if (nd == null) {
                    continue;
                }
                // Seconds are left out of the key, so two notifications in the same minute
                // collide. The month is the 0-based value as stored, which is the same for every
                // entry.
                String key = nd[0] + "/" + nd[1] + "/" + nd[2] + "/" + nd[3] + "/" + nd[4];
                if (sameList.containsKey(key) == true) {
                    NoticeInfo ni = sameList.get(key);
                    // The lower type value wins. For example, an alarm (0) and a goodnight (2) at
                    // the same minute leave the alarm and cancel the goodnight. With equal types,
                    // the one seen later is cancelled.
                    if (nt < ni.type) {
                        // 今回の方が種別値が小さいので、既にある方をキャンセルして今回の方を保存
                        cancelLocalNotification(ni.type, ni.ID);
                        sameList.put(key, new NoticeInfo(nt, al_id));
                    } else {
                        // 既にある方が優先。今回の方をキャンセル
                        cancelLocalNotification(nt, al_id);
                    }
                } else {
                    sameList.put(key, new NoticeInfo(nt, al_id));
                }
            }
        }
    }

    /**
     * Writes into the shared ALARM_NOTICE_LIST file under keys that end in the id. Writing the
     * same id again overwrites the earlier record.
     */
    private static void AndroidNativeSetNoticeDate(int type, int id, Calendar cal) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 通知種
        editor.putInt(P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX + id, type);

        // アラーム日付
        String alarmDate = cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" +
                cal.get(Calendar.HOUR_OF_DAY) + "/" + cal.get(Calendar.MINUTE) + "/" + cal.get(Calendar.SECOND);
        // Calendar.MONTH is 0-based and is stored unchanged. For example, month 3, day 5 at
        // 07:00:00 is stored as ".../2/5/7/0/0". Readers pass it back to Calendar.set, which takes
        // the same 0-based month.
        editor.putString(P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX + id, alarmDate);

        editor.apply(); // 非同期で保存

    }

    private static int AndroidNativeGetNoticeType(int id) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
        // Returns -1 for an id that was never recorded.
        return prefs.getInt(P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX + id, -1);
    }

    private static int[] AndroidNativeGetNoticeDate(int id) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
        // A missing record reads as an empty string and gives null.
        String datestr = prefs.getString(P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX + id, "");
        if (datestr.equals("")) {
            return null;
        }

        // Gives six ints: year, 0-based month, day, hour, minute and second.
        String[] apartInput = datestr.split("/");

        if (apartInput.length == 0) {
            return null;
        }

        int[] num = new int[apartInput.length];
        for (int index = 0; index < apartInput.length; index++) {
            num[index] = Integer.parseInt(apartInput[index]);
        }

        return num;
    }

    /**
     * アラームが設定されているかを返します。
     * @return アラームが設定されているならtrue
     */
    public static boolean AndroidNativeIsSetAlarm(int type) {
        // The per-type flag is true only after AndroidNativeSetAlarm scheduled at least one day,
        // and false after a cancel without tempFlag or on the no-permission save.
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getBoolean(P_SAVEKEY_ALARM_SETFLAG, false);
    }

    /**
     * 保存されている年を返します。
     * @return 年
     */
    public static int AndroidNativeGetAlarmYear(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        // Year, month and day read as -1 when unset, while hour and minute read as 0. Month is
        // stored 1-based here, unlike the notice list.
        return prefs.getInt(P_SAVEKEY_ALARM_YEAR, -1);
    }

    /**
     * 保存されている月を返します。
     * @return 月
     */
    public static int AndroidNativeGetAlarmMonth(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_MONTH, -1);
    }

    /**
     * 保存されている日を返します。
     * @return 日
     */
    public static int AndroidNativeGetAlarmDay(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_DAY, -1);
    }

    /**
     * 保存されている時を返します。
     * @return 時
     */
    public static int AndroidNativeGetAlarmHour(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_HOUR, 0);
    }

    /**
     * 保存されている分を返します。
     * @return 分
     */
    public static int AndroidNativeGetAlarmMinute(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_MINUTE, 0);
    }

    /**
     * 保存されたスヌーズ回数を返します。
     * @return スヌーズ回数
     */
    public static int AndroidNativeGetAlarmSnooze(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_SNOOZE, 0);
    }

    /**
     * 保存されたボイス番号を返します。
     * @return ボイス番号
     */
    public static String AndroidNativeGetAlarmVoice(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getString(P_SAVEKEY_ALARM_VOICE, "");
    }

    /**
     * 保存されたボイスのグループ番号を返します。
     * @return グループ番号
     */
    public static int AndroidNativeGetAlarmGroupNum(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ALARM_GROUP_NUM, 0);
    }

    /**
     * 保存された繰り返し曜日を返します。
     * @return 繰り返し曜日
     */
    public static int AndroidNativeGetAlarmWeeks() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        // With nothing saved, this returns 0x3e, bits 1 to 5.
        return prefs.getInt(P_SAVEKEY_ALARM_WEEK_LIST, 0x3e); // 初期状態で月曜-金曜
    }

    /**
     * 保存された祝日を含むか否かを返します。
     * @return 祝日を含むならtrue
     */
    public static boolean AndroidNativeIsAlarmPublicHoliday() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        return prefs.getBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, false); // 初期状態でfalse
    }

    /**
     * 祝日を含むアラーム設定において祝日はスキップするか否かを返します。
     * @return 祝日をスキップするならtrue
     */
    public static boolean AndroidNativeIsAlarmPublicHolidayOff() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        return prefs.getBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, true); // 初期状態でtrue
    }

    /**
     * アラームを繰り返さない設定かを返します。
     * @return 繰り返さないならtrue
     */
    public static boolean AndroidNativeIsAlarmNotRepeat() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        return prefs.getBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, false);
    }

    /**
     * アラームのボイス音量を取得します。
     * @return 音量
     */
    public static int AndroidNativeGetAlarmVoiceVolume(int type) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
        // Volume on a 0 to 100 scale, the same scale that AndroidPlayVoice divides by 100. It is
        // 100 when unset.
        return prefs.getInt(P_SAVEKEY_VOICE_VOLUME, 100);
    }

    /**
     * アラームを自動更新します。
     * @param type 通知種別
     */
    public static void AndroidNativeCheckAlarmAutoSet(int type) {
        // Only an alarm that is on and repeats is rebuilt. Every setting is read back from
        // preferences and passed into AndroidNativeSetAlarm unchanged.
        if (AndroidNativeIsSetAlarm(type) != false &&
                AndroidNativeIsAlarmNotRepeat() == false) {
            int alarmHour = AndroidNativeGetAlarmHour(type);
            int alarmMinute = AndroidNativeGetAlarmMinute(type);
            int snoozeMinute = AndroidNativeGetAlarmSnooze(type);
            String voice = AndroidNativeGetAlarmVoice(type);
            int groupNum = AndroidNativeGetAlarmGroupNum(type);
            int weekList = AndroidNativeGetAlarmWeeks();
            boolean publicHoliday = AndroidNativeIsAlarmPublicHoliday();
            boolean publicHolidayOff = AndroidNativeIsAlarmPublicHolidayOff();
            boolean notRepeat = AndroidNativeIsAlarmNotRepeat();
            int voiceVolume = AndroidNativeGetAlarmVoiceVolume(type);

            // Covers all three alarm types, not only the type passed in. Each type whose saved
            // ring time has passed is cancelled with tempFlag true, so its flag stays on.
            int[] checkedDayType = AndroidNativeCheckAlarmNoticeAfterSets(); // 設定時刻を過ぎたアラーム
            if (checkedDayType != null) {
                for (int i = 0; i < checkedDayType.length; i++) {
                    // The mask removes the 0x100 flag. For example, 0x100 | 0 = 256 becomes 0, the
                    // alarm type.
                    AndroidNativeCancelAlarm(checkedDayType[i] & 0xff, true);
                }
            }

            // If this type was cancelled above, its pending count drops below the full day count,
            // so AndroidNativeSetAlarm goes on to lay down a fresh set of days from now. If it was
            // not cancelled and all its days are still pending, that method returns early.
            AndroidNativeSetAlarm(type, alarmHour, alarmMinute, snoozeMinute, voice, voiceVolume, weekList, publicHoliday, publicHolidayOff, notRepeat, groupNum);

        } else if (type == LN_TYPE_ANIME) {
            // Rebuilds each slot that is registered but has no live PendingIntent. The cancel
            // clears the slot's flag, the getters then read values the cancel left unchanged, and
            // AndroidNativeSetAnimeSchedule turns the flag back on.
            for (int i=0; i < ANIME_ENTRY_MAX; i++) {
                if (AndroidNativeIsNecessarySetAnimeSchedule(i) == false) {
                    continue;
                }
                // アニメ
                AndroidNativeCancelAnimeSchedule(i, false);
                AndroidNativeSetAnimeSchedule(i,
                        AndroidNativeGetAnimeTitle(i),
                        AndroidNativeGetAnimeTitleOption(i),
                        AndroidNativeGetAnimeStYear(i),
                        AndroidNativeGetAnimeStMonth(i),
                        AndroidNativeGetAnimeStDay(i),
                        AndroidNativeGetAnimeStHour(i),
                        AndroidNativeGetAnimeStMinute(i),
                        AndroidNativeGetAnimeEndYear(i),
                        AndroidNativeGetAnimeEndMonth(i),
                        AndroidNativeGetAnimeEndDay(i),
                        AndroidNativeGetAnimeEndHour(i),
                        AndroidNativeGetAnimeEndMinute(i),
                        AndroidNativeGetAnimeVoice(i),
                        AndroidNativeGetAnimeNoticeBeforeMinute(i),
                        AndroidNativeGetAnimeVoiceVolume(i));
            }
        }
    }

    /**
     * 設定時刻を過ぎたアラームの通知種別を返します。
     * @return 該当する通知種別のうち先頭のもの。該当しないなら-1を返します。
     */
    public static int AndroidNativeCheckAlarmNoticeAfterSet() {
        // Returns the first passed type in priority order, which can carry the 0x100 flag, or -1
        // when none has passed.
        int[] type = AndroidNativeCheckAlarmNoticeAfterSets();
        return (type != null) ? (type[0]) : (-1);
    }


    /**
     * 設定時刻を過ぎたアラームの通知種別を返します。
     * アラームが10分以内に過ぎた場合は0x100を付加します。
     * @return 該当する通知種別の配列。該当しないならnullを返します。
     */
    public static int[] AndroidNativeCheckAlarmNoticeAfterSets() {
        // Collects passed types in priority order: alarm, preparation, goodnight.
        ArrayList<Integer> next = new ArrayList<Integer>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        long nowMSec = cal.getTimeInMillis();

        int[] alarmOrderPriory = getAlarmOrderPriority();
        for (int i=0; i < alarmOrderPriory.length; i++) {
            if (AndroidNativeIsSetAlarm(alarmOrderPriory[i]) == false) {
                continue;
            }
            // The month is stored 1-based, hence the - 1. Seconds and milliseconds keep the
            // current values, so a saved 07:00 checked at 07:00:30 gives a difference of 0 and
            // counts as passed.
            cal.set(
                    AndroidNativeGetAlarmYear(alarmOrderPriory[i]),
                    AndroidNativeGetAlarmMonth(alarmOrderPriory[i]) - 1,
                    AndroidNativeGetAlarmDay(alarmOrderPriory[i]),
                    AndroidNativeGetAlarmHour(alarmOrderPriory[i]),
                    AndroidNativeGetAlarmMinute(alarmOrderPriory[i]));
            long mSec = cal.getTimeInMillis() - nowMSec;
            // A type whose saved time is still ahead is left out. A type whose flag is off was
            // skipped earlier.
            if (mSec <= 0) {
                // Only the main alarm gets the flag, and only within 10 minutes after its time.
                // For example, 5 minutes late gives -300000, which is at least -600000, so 0
                // becomes 256.
                if ((alarmOrderPriory[i] == LN_TYPE_ALARM) && (mSec >= -10 * 60 * 1000)) {
                    alarmOrderPriory[i] |= 0x100;
                }
                next.add(alarmOrderPriory[i]);
            }
        }
        if (next.size() == 0) {
            return null;
        }
        int[] nextOut = new int[next.size()];
        for (int i=0; i < nextOut.length; i++) {
            nextOut[i] = next.get(i);
        }

        return nextOut;
    }

    /**
     * Stores the level for one voice slot in the shared array read by AndroidNativeGetVoiceLevel.
     */
    private static void setDbPeek(int no, float val) {
        MainichiComApplication.Voice_DbPeek[no] = val;
    }

    /**
     * Returns the latest level for a slot. With only FFT capture turned on below, it is a peak in
     * dB, and release sets it to 0.
     */
    public static float AndroidNativeGetVoiceLevel(int pno) {
        return MainichiComApplication.Voice_DbPeek[pno];
    }

    /**
     * ボイスを再生します。
     * @param pno ボイス再生番号
     * @param bOgg 再生するボイスデータ
     * @param volume 音量
     */
    public static void AndroidPlayVoice(int pno, byte[] bOgg, int volume) {
        // Releases any player, temp file and visualizer listener already in this slot before
        // reusing it.
        AndroidStopVoice(pno);

        try {
            //ファイルを読み込み
            MainichiComApplication.Voice_File[pno] = File.createTempFile("voice_temp_" + pno, "ogg",  MainichiComApplication.MainActivity_Context.getCacheDir());
            // Besides this exit-time cleanup, AndroidReleaseVoice also deletes the file when the
            // slot is released.
            MainichiComApplication.Voice_File[pno].deleteOnExit();
            FileOutputStream fos = new FileOutputStream(MainichiComApplication.Voice_File[pno]);
            fos.write(bOgg);
            fos.close();

            // 読み込んだファイルを再生
            MainichiComApplication.Voice_Player[pno] = new MyMediaPlayer();
            // Set through the class name, so it is a single value for all players, holding the
            // slot started most recently.
            MyMediaPlayer.PlayerNo = pno;
            FileInputStream fis = new FileInputStream(MainichiComApplication.Voice_File[pno]);
            MainichiComApplication.Voice_Player[pno].setDataSource(fis.getFD());
            // The player keeps its own copy of the descriptor.
            fis.close();
            MainichiComApplication.Voice_Player[pno].setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Synchronous prepare, so the clip is ready before the volume is set and playback
            // starts.
            MainichiComApplication.Voice_Player[pno].prepare();
            // Maps 0 to 100 onto 0.0 to 1.0, the same on both channels. For example, 80 becomes
            // 0.8.
            float fvol = (float)volume / 100;
            MainichiComApplication.Voice_Player[pno].setVolume(fvol, fvol);
            // When the clip ends, the slot is released and the native side is told through
            // onVoiceStop with mode 0.
            MainichiComApplication.Voice_Player[pno].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                AndroidStopVoice(pno);
                onVoiceStop(pno, 0); // 念のため
                }
            });
            MainichiComApplication.Voice_Player[pno].start();

            // Captured for the capture listener below.
            final MediaPlayer player = MainichiComApplication.Voice_Player[pno];

            //  Visualizer
            if  ( MainichiComApplication.Voice_Visualizer[pno] != null) {
                MainichiComApplication.Voice_Visualizer[pno].setEnabled(false);
                MainichiComApplication.Voice_Visualizer[pno].release();
                MainichiComApplication.Voice_Visualizer[pno] = null;
                setDbPeek(pno, 0);
            }

            MainichiComApplication.Voice_Visualizer[pno] = new Visualizer(MainichiComApplication.Voice_Player[pno].getAudioSessionId());
            // Capture size can only be changed while the visualizer is disabled, so it stays off
            // until setup ends.
            MainichiComApplication.Voice_Visualizer[pno].setEnabled(false);
            // Uses the largest capture size the device allows, as given by the upper end of
            // getCaptureSizeRange.
            MainichiComApplication.Voice_Visualizer[pno].setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            MainichiComApplication.Voice_Visualizer[pno].setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {

                        //  wave form data capture
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer,
                                                          byte[] bytes,
                                                          int samplingRate) {
                            try {
                                if  ( player == null ) {
                                    if  ( MainichiComApplication.Voice_Visualizer[pno] != null ) {
                                        MainichiComApplication.Voice_Visualizer[pno].setEnabled(false);
                                        MainichiComApplication.Voice_Visualizer[pno].release();
                                        MainichiComApplication.Voice_Visualizer[pno] = null;
                                        setDbPeek(pno, 0);
                                    }
                                    return;
                                }

                                if  ( MainichiComApplication.Voice_Visualizer[pno] == null ) {
                                    return;
                                }
                                if  ( bytes == null || bytes.length <= 0 ) {
                                    return;
                                }

                                // Not called, because waveform capture is off in the registration
                                // below. If it were called, c would run 0 to 255, giving a level
                                // from 0 to just under 2.
                                int c = bytes[0] + 128;
                                if  ( c <= 0 ) {
                                    setDbPeek(pno, 0);
                                }
                                else {
                                    setDbPeek(pno, c / 128.0f);
                                }
                            }
                            catch   ( Exception e ) {
                                e.printStackTrace();
                            }
                        }

                        //  FFT data capture
                        @Override
                        public void onFftDataCapture(Visualizer visualizer,
                                                     byte[] bytes,
                                                     int samplingRate) {
                            try {
                                if  ( player == null ) {
                                    if  ( MainichiComApplication.Voice_Visualizer[pno] != null ) {
                                        MainichiComApplication.Voice_Visualizer[pno].setEnabled(false);
                                        MainichiComApplication.Voice_Visualizer[pno].release();
                                        MainichiComApplication.Voice_Visualizer[pno] = null;
                                        setDbPeek(pno, 0);
                                    }
                                    return;
                                }

                                if  ( MainichiComApplication.Voice_Visualizer[pno] == null ) {
                                    return;
                                }

                                if  ( bytes == null || bytes.length <= 0 ) {
                                    return;
                                }

                                // Reference power of a full-scale component, 128 squared, which is
                                // 16384.
                                float ref = (float)Math.pow(128.0, 2.0);
                                // FFT bytes hold real and imaginary pairs. The loop starts at pair
                                // 1 and skips pair 0, which holds the DC and Nyquist values
                                // instead of one complex bin.
                                int n = bytes.length / 2;
                                float peak = -160;
                                float bottom = 0;
                                for (int i = 1; i < n; i++) {
                                    // Squared magnitude of one bin, the sum of the real part
                                    // squared and the imaginary part squared.
                                    float dB = (float)(Math.pow( bytes[i * 2], 2.0 ) + Math.pow( bytes[i * 2 + 1], 2.0 ));
                                    if  ( Float.isNaN(dB) || Float.isInfinite(dB) ) {
                                        dB = ref;
                                    }
                                    // Power relative to full scale in dB. For example, (64, 0)
                                    // gives 4096 / 16384 = 0.25, which is about -12.04 dB. A
                                    // silent bin gives log10(0), which is infinite, and is set to
                                    // -160 below.
                                    dB = (float)(20 * Math.log10(dB/ref));
                                    if  ( Float.isNaN(dB) || Float.isInfinite(dB) ) {
                                        dB = -160;
                                    }

                                    if  ( dB > peak ) {
                                        peak = dB;
                                    }
                                    if  ( dB < bottom ) {
                                        bottom = dB;
                                    }
                                }
                                // Stores the loudest bin, so the level runs from -160 up to about
                                // 6 dB, when both parts are at full scale.
                                setDbPeek(pno, peak);
                            }
                            catch   ( Exception e ) {
                                e.printStackTrace();
                            }
                        }

                    },  Visualizer.getMaxCaptureRate() / 2,
                    //  Visualizer 解析用途のためPCMは不要
                    false,
                    //  FFT は解析に使うためtrue
                    true
            );
            // Turned on only after the listener is set, with capture at half the maximum rate.
            MainichiComApplication.Voice_Visualizer[pno].setEnabled(true);
        } catch (IOException e) {
            // A failure while writing the file or preparing the player is only printed. Whatever
            // was assigned to the slot before the failure stays there until the next release.
            e.printStackTrace();
        }

    }

    /**
     * ボイスの再生を停止します。
     */
    public static void AndroidStopVoice(int pno) {
        // Stopping and releasing are the same action, so this only delegates.
        AndroidReleaseVoice(pno);
    }

    /**
     * ボイスが鳴っているかを返します。
     * @return trueなら鳴っている
     */
    public static boolean AndroidIsPlayVoice(int pno) {
        // False when the slot is empty. Otherwise it asks the player whether it is playing.
        return (MainichiComApplication.Voice_Player[pno] != null) && MainichiComApplication.Voice_Player[pno].isPlaying();
    }

    /**
     * ボイスのリソースを解放します。
     */
    public static void AndroidReleaseVoice(int pno) {
        if (MainichiComApplication.Voice_Player[pno] != null) {
            MainichiComApplication.Voice_Player[pno].stop();
            // The completion listener is removed before reset and release, so the released player
            // no longer calls back into this slot.
            MainichiComApplication.Voice_Player[pno].setOnCompletionListener(null);
            MainichiComApplication.Voice_Player[pno].reset();
            MainichiComApplication.Voice_Player[pno].release();
            MainichiComApplication.Voice_Player[pno] = null;
        }
        if (MainichiComApplication.Voice_File[pno] != null) {
            // Deletes the temp clip right away instead of waiting for process exit.
            MainichiComApplication.Voice_File[pno].delete();
            MainichiComApplication.Voice_File[pno] = null;
        }
        if (MainichiComApplication.Voice_Visualizer[pno] != null)
        {
            // The visualizer is disabled and its listener removed, but the object stays in the
            // slot. AndroidPlayVoice releases it on the next play. The level is set back to 0.
            MainichiComApplication.Voice_Visualizer[pno].setEnabled(false);
            MainichiComApplication.Voice_Visualizer[pno].setDataCaptureListener(null,0,false, false);
            setDbPeek(pno, 0);
        }
    }

    /**
     * 本日中に通知予定の指定種別の通知をキャンセルする
     * @param type 通知種
     */
    public static void AndroidNativeCancelAlarmFromNow(int type) {
        // 本日の終わり
        Calendar aft_cal = Calendar.getInstance();
        aft_cal.setTimeInMillis(System.currentTimeMillis());
        aft_cal.set(Calendar.HOUR_OF_DAY, 23);
        aft_cal.set(Calendar.MINUTE, 59);
        aft_cal.set(Calendar.SECOND, 59);
        // nowM is 23:59:59 today, not the current time. Notifications for the type that are due
        // before then, including any already past, are cancelled, and later ones are kept.
        long nowM = aft_cal.getTimeInMillis();

        // Walks every id in the blocks of types 0 to 3 and matches on the type recorded for each
        // id.
        for (int i=0; i < LN_TYPE_MAX; i++) {
            // アラーム種別
            int id_base = getLocalNotificationTypeToID(i);
            if (id_base < 0) {
                continue;
            }
            for (int j=0; j < _ln_repeat_max; j++) {
                int al_id = id_base + j;
                if (isSetPending(i, al_id) == false) {
                    continue;
                }

                if (type == AndroidNativeGetNoticeType(al_id)) {
                    // キャンセルしたい通知種別
                    // アラームセットID確認
                    int[] date = AndroidNativeGetNoticeDate(al_id);
                    if (date == null) {
                        continue;
                    }
                    // 比較
                    aft_cal.set(date[0], date[1], date[2], date[3], date[4], date[5]);
                    long checkM = aft_cal.getTimeInMillis() - nowM;

                    // For example, a notice at 07:00 today is below 23:59:59 and is cancelled,
                    // while 07:00 tomorrow is kept.
                    if (checkM < 0) {
                        cancelLocalNotification(i, al_id);
                    }
                }
            }
        }
    }

    /**
     * 現在時刻より前の日時で登録された指定種別の通知をキャンセルする
     * @param type 通知種
     */
    public static void AndroidNativeCancelAlarmFromSetDate(int type) {

        Calendar aft_cal = Calendar.getInstance();
        // Unlike AndroidNativeCancelAlarmFromNow, this compares with the current moment, so only
        // notices whose time has already passed are cancelled.
        long nowM = System.currentTimeMillis();

        for (int i=0; i < LN_TYPE_MAX; i++) {
            // アラーム種別
            int id_base = getLocalNotificationTypeToID(i);
            if (id_base < 0) {
                continue;
            }
            for (int j=0; j < _ln_repeat_max; j++) {
                int al_id = id_base + j;
                if (isSetPending(i, al_id) == false) {
                    continue;
                }

                if (type == AndroidNativeGetNoticeType(al_id)) {
                    // キャンセルしたい通知種別
                    // アラームセットID確認
                    int[] date = AndroidNativeGetNoticeDate(al_id);
                    if (date == null) {
                        continue;
                    }
                    // 比較
                    aft_cal.set(date[0], date[1], date[2], date[3], date[4], date[5]);
                    // A negative difference means the recorded time is earlier than now.
                    long checkM = aft_cal.getTimeInMillis() - nowM;

                    if (checkM < 0) {
                        cancelLocalNotification(i, al_id);
                    }
                }
            }

        }
    }

    /**
     * 所属を保存します。
     * @param list 所属リスト(ビットフラグ)
     * @param etc その他先
     */
    public static void AndroidNativeSaveBelongs(int list, String etc) {
        // Stored in the common alarm file next to the weekday settings.
        SharedPreferences pref = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(P_SAVEKEY_ALARM_BELONG_LIST, list);
        ed.putString(P_SAVEKEY_ALARM_BELONG_ETC, etc);
        ed.apply(); // 非同期で保存

    }

    /**
     * 保存した所属のリストを返します。
     * @return 所属リスト
     */
    public static int AndroidNativeGetAlarmBelongs() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        // Returns 3, bits 0 and 1, when nothing has been saved.
        return prefs.getInt(P_SAVEKEY_ALARM_BELONG_LIST, 3);
    }

    /**
     * 保存したその他所属を返します。
     * @return その他所属
     */
    public static String AndroidNativeGetAlarmBelongEtc() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
        return prefs.getString(P_SAVEKEY_ALARM_BELONG_ETC, "");
    }

    /**
     * Returns the lowest slot whose flag is off, or -1 when all ANIME_ENTRY_MAX slots are in use.
     */
    private static int getEmptyAnimeNo() {
        for (int i=0; i < ANIME_ENTRY_MAX; i++) {
            if (AndroidNativeIsSetAnime(i) != true) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 日、時間を含めて日切り替えする日付のミリ秒を返します。
     * @param y 年
     * @param m 月
     * @param d 日
     * @param h 時(24以上は翌日以降)
     * @param i 分
     * @return 日付（ミリ秒）
     */
    private static long get24Date(int y, int m, int d, int h, int i) {

        // Hours of 24 or more roll over into days. For example, hour 25 and minute 30 give gd = 1
        // and h = 1, so the result is the next day at 01:30. The month passed in is 1-based.
        int gd = h / 24;
        h = h - gd * 24;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Date date = null;
        try {
            // Parses midnight of the given date in the default time zone. Extra days and hours are
            // then added as fixed 24-hour and 60-minute steps.
            date = sdf.parse(String.format(Locale.US, "%04d-%02d-%02d 00:00", y, m, d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis() + ((gd * 60 * 60 * 24) + (h * 60 * 60) + (i * 60)) * 1000;
    }

    /**
     * アニメ通知を登録します。最大10件まで登録できます。登録可能な時はtrueで帰ります。
     * @param animeNo アニメID 通常は-1
     * @param title アニメタイトル
     * @param titleOption 備考等
     * @param stYear 開始年
     * @param stMonth 開始月
     * @param stDay 開始日
     * @param stHour 開始時
     * @param stMinute 開始分
     * @param endYear 終了年
     * @param endMonth 終了月
     * @param endDay 終了日
     * @param endHour 終了時
     * @param endMinute 終了分
     * @param voice ボイス
     * @param noticeBeforeMinute 通知何分前か
     * @param voiceVolume ボイス音量
     * @return 登録可能なら成功
     */
    public static boolean AndroidNativeSetAnimeSchedule(int animeNo,
                                                        String title,
                                                        String titleOption,
                                                        int stYear, int stMonth, int stDay, int stHour, int stMinute,
                                                        int endYear, int endMonth, int endDay, int endHour, int endMinute,
                                                        String voice, int noticeBeforeMinute, int voiceVolume) {

        // Always 156 here, because LN_TYPE_ANIME maps to a constant.
        int id_base = getLocalNotificationTypeToID(LN_TYPE_ANIME);
        if (id_base < 0) {
            return false;
        }

        // A negative number takes the lowest free slot and returns false when all are used. An
        // existing slot is cancelled first, which clears its flag until the save below sets it
        // again.
        if (animeNo < 0) {
            // 新規
            animeNo = getEmptyAnimeNo();
            if (animeNo < 0) {
                return false;
            }
        } else {
            // 既存
            AndroidNativeCancelAnimeSchedule(animeNo, false);
        }

        if (title == null) {
            title = "";
        }

        if (titleOption == null) {
            titleOption = "";
        }

        if (voice == null) {
            voice = NOTICE_DEFAULT_VOICE;
        }

        // Everything is saved before the enabled check, so a slot registered while notices are off
        // is kept and scheduled later by AndroidNativeSetAnimeNoticeEnabled(true).
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(P_SAVEKEY_ANIME_SETFLAG, true); // アニメON
        editor.putString(P_SAVEKEY_ANIME_TITLE, title);
        editor.putString(P_SAVEKEY_ANIME_TITLE_OPTION, titleOption);
        editor.putInt(P_SAVEKEY_ANIME_ST_YEAR, stYear);
        editor.putInt(P_SAVEKEY_ANIME_ST_MONTH, stMonth);
        editor.putInt(P_SAVEKEY_ANIME_ST_DAY, stDay);
        editor.putInt(P_SAVEKEY_ANIME_ST_HOUR, stHour);
        editor.putInt(P_SAVEKEY_ANIME_ST_MINUTE, stMinute);
        editor.putInt(P_SAVEKEY_ANIME_END_YEAR, endYear);
        editor.putInt(P_SAVEKEY_ANIME_END_MONTH, endMonth);
        editor.putInt(P_SAVEKEY_ANIME_END_DAY, endDay);
        editor.putInt(P_SAVEKEY_ANIME_END_HOUR, endHour);
        editor.putInt(P_SAVEKEY_ANIME_END_MINUTE, endMinute);
        editor.putString(P_SAVEKEY_ANIME_VOICE, voice);
        editor.putInt(P_SAVEKEY_ANIME_NOTICE_BEFORE_MINUTE, noticeBeforeMinute);
        editor.putInt(P_SAVEKEY_ANIME_VOICE_VOLUME, voiceVolume);

        editor.apply(); // 非同期で保存

        if (AndroidNativeGetAnimeNoticeEnabled() == false) {
            // Returns true even though nothing was scheduled.
            return true; // 通知不要設定あり
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        long nowTime = calendar.getTimeInMillis();
        long aftTime = get24Date(stYear, stMonth, stDay, stHour, stMinute); // 開始
        // Moves the fire time back by the lead. For example, 10 minutes subtracts 600000 ms.
        aftTime -= (noticeBeforeMinute * 60 * 1000);


        // Adds whole weeks until the fire time is no longer in the past. For example, a start
        // three weeks back on a Monday at 23:30 with a 10-minute lead gives the coming Monday at
        // 23:20. The end date is not checked here.
        for (;nowTime > aftTime;aftTime += (7 * 24) * 60 * 60 * 1000); // 週一で進める

        // A non-empty option is shown in parentheses after the title.
        String titleOp = titleOption.equals("") ? "" : "(" + titleOption + ")";
        // For example, slot 2 uses id 158.
        int noticeID = id_base + animeNo;
        PendingIntent alarmIntent = getAlarmPendingIntent(LN_TYPE_ANIME, noticeID, PendingIntent.FLAG_UPDATE_CURRENT, "アニメ" + noticeBeforeMinute + "分前通知です\n" + title + titleOp);
        setAlarmNotice((AlarmManager)MainichiComApplication.MainActivity_Context.getSystemService(Context.ALARM_SERVICE), aftTime, alarmIntent);
        calendar.setTimeInMillis(aftTime);
        // The date is recorded before the same-minute check, so that check can see this notice.
        AndroidNativeSetNoticeDate(LN_TYPE_ANIME, noticeID, calendar);
        AndroidNativeCancelSameDate();

        return true;
    }

    /**
     * アニメ通知をキャンセルします。
     * @param animeNo アニメID
     * @param tempFlag 設定を残すならtrue
     */
    public static void AndroidNativeCancelAnimeSchedule(int animeNo, boolean tempFlag) {

        int id_base = getLocalNotificationTypeToID(LN_TYPE_ANIME);
        if (id_base < 0) {
            return;
        }

        // Each slot has its own id, so cancelling one slot does not touch another slot's
        // notification.
        int noticeID = id_base + animeNo;    // 重複しないように
        cancelLocalNotification(LN_TYPE_ANIME, noticeID);
        // tempFlag true keeps the slot registered. AndroidNativeSetAnimeNoticeEnabled(false) uses
        // this to stop notices without losing entries.
        if (tempFlag != true) {
            SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(P_SAVEKEY_ANIME_SETFLAG, false); // アニメOFF
            editor.apply(); // 非同期で保存
        }
    }

    /**
     * アニメ通知が登録されているかを返します。
     * @param animeNo アニメID
     * @return 設定されているならtrue
     */
    public static boolean AndroidNativeIsSetAnime(int animeNo)
    {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        // False for a slot never written, or one cleared by a cancel without tempFlag.
        return prefs.getBoolean( P_SAVEKEY_ANIME_SETFLAG, false );
    }

    /**
     * アニメ通知の設定が必要かを返します。設定済みなのに登録状況が異なる場合、設定が必要と判定します。
     * @param animeNo アニメID
     * @return 設定が必要ならtrue
     */
    public static boolean AndroidNativeIsNecessarySetAnimeSchedule(int animeNo) {

        int id_base = getLocalNotificationTypeToID(LN_TYPE_ANIME);
        if (id_base < 0) {
            return false;
        }

        int noticeID = id_base + animeNo;

        // True while a PendingIntent with this slot's id exists.
        boolean localSet = isSetPending(LN_TYPE_ANIME, noticeID);
        // True for a registered slot with no live notification. While notices are turned off,
        // every registered slot matches, and AndroidNativeSetAnimeSchedule then only saves it
        // again.
        return (
                (AndroidNativeIsSetAnime(animeNo) != false) &&  // 登録されている
                        (localSet == false));   // ローカルで設定されていない
    }

    /**
     * アニメのタイトルを返します。
     * @param animeNo アニメID
     * @return アニメタイトル
     */
    public static String AndroidNativeGetAnimeTitle(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        // The anime getters read from the slot's own file. Unset strings read as "", date fields
        // as -1, hour and minute as 0, and volume as 100.
        return prefs.getString(P_SAVEKEY_ANIME_TITLE, "");
    }

    /**
     * アニメのタイトルオプション文字列を返します。
     * @param animeNo アニメID
     * @return アニメタイトルオプション文字列
     */
    public static String AndroidNativeGetAnimeTitleOption(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getString(P_SAVEKEY_ANIME_TITLE_OPTION, "");
    }

    /**
     * アニメの開始年を返します。
     * @param animeNo アニメID
     * @return 年
     */
    public static int AndroidNativeGetAnimeStYear(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_ST_YEAR, -1);
    }

    /**
     * アニメの開始月を返します。
     * @param animeNo アニメID
     * @return 月
     */
    public static int AndroidNativeGetAnimeStMonth(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_ST_MONTH, -1);
    }

    /**
     * アニメの開始日を返します。
     * @param animeNo アニメID
     * @return 日
     */
    public static int AndroidNativeGetAnimeStDay(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_ST_DAY, -1);
    }

    /**
     * アニメの開始時を返します。
     * @param animeNo アニメID
     * @return 時
     */
    public static int AndroidNativeGetAnimeStHour(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_ST_HOUR, 0);
    }

    /**
     * アニメの開始分を返します。
     * @param animeNo アニメID
     * @return 分
     */
    public static int AndroidNativeGetAnimeStMinute(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_ST_MINUTE, 0);
    }

    /**
     * アニメの終了年を返します。
     * @param animeNo アニメID
     * @return 年
     */
    public static int AndroidNativeGetAnimeEndYear(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_END_YEAR, -1);
    }

    /**
     * アニメの終了月を返します。
     * @param animeNo アニメID
     * @return 月
     */
    public static int AndroidNativeGetAnimeEndMonth(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_END_MONTH, -1);
    }

    /**
     * アニメの終了日を返します。
     * @param animeNo アニメID
     * @return 日
     */
    public static int AndroidNativeGetAnimeEndDay(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_END_DAY, -1);
    }

    /**
     * アニメの終了時を返します。
     * @param animeNo アニメID
     * @return 時
     */
    public static int AndroidNativeGetAnimeEndHour(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_END_HOUR, 0);
    }

    /**
     * アニメの終了分を返します。
     * @param animeNo アニメID
     * @return 分
     */
    public static int AndroidNativeGetAnimeEndMinute(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_END_MINUTE, 0);
    }

    /**
     * アニメのボイスを返します。
     * @param animeNo アニメID
     * @return ボイス
     */
    public static String AndroidNativeGetAnimeVoice(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getString(P_SAVEKEY_ANIME_VOICE, "");
    }

    /**
     * アニメの開始通知前時間（分）を返します。
     * @param animeNo アニメID
     * @return 開始通知前通知時間（分）
     */
    public static int AndroidNativeGetAnimeNoticeBeforeMinute(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_NOTICE_BEFORE_MINUTE, 0);
    }

    /**
     * アニメのボイス音量を返します。
     * @param animeNo アニメID
     * @return ボイス音量
     */
    public static int AndroidNativeGetAnimeVoiceVolume(int animeNo) {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_PREFIX + animeNo, MODE_PRIVATE);
        return prefs.getInt(P_SAVEKEY_ANIME_VOICE_VOLUME, 100);
    }

    /**
     * 終了日付を過ぎたアニメ通知をキャンセルします。
     */
    public static void AndroidNativeCheckAnimeScheduleCancel() {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        long nowTime = cal.getTimeInMillis();

        for (int i=0; i < ANIME_ENTRY_MAX; i++) {
            if (AndroidNativeIsSetAnime(i) == false) {
                continue;
            }

            // An end hour of 24 or more means a later day. For example, 25:00 is 01:00 the day
            // after the end date.
            long endTime = get24Date(
                    AndroidNativeGetAnimeEndYear(i),
                    AndroidNativeGetAnimeEndMonth(i),
                    AndroidNativeGetAnimeEndDay(i),
                    AndroidNativeGetAnimeEndHour(i),
                    AndroidNativeGetAnimeEndMinute(i));   // 一応、終了時で判定

            // Cancelled without tempFlag, so the slot is freed for getEmptyAnimeNo.
            if (endTime <= nowTime) {
                // 過ぎているのでキャンセル
                AndroidNativeCancelAnimeSchedule(i, false);
            }
        }
    }

    /**
     * アニメ通知を有効にするか否かを決めます。
     * @param isNeed 有効化するならtrue
     */
    public static void AndroidNativeSetAnimeNoticeEnabled(boolean isNeed) {
        // 共通格納
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_COMMON_PREFIX, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        // Written before the loop, so the enabled check inside AndroidNativeSetAnimeSchedule
        // already sees the new value when it is called below.
        editor.putBoolean(P_SAVEKEY_ANIME_NOTICE_ENABLED, isNeed);
        editor.apply(); // 非同期で保存

        // When enabled, each registered slot is scheduled again from its saved values. When
        // disabled, only the notifications are cancelled, and the slots stay registered.
        if (isNeed != false) {
            for (int i = 0; i < ANIME_ENTRY_MAX; i++) {
                if (AndroidNativeIsSetAnime(i) == false) {
                    continue;
                }
                // 登録されているので通知再設定
                AndroidNativeSetAnimeSchedule(
                        i,
                        AndroidNativeGetAnimeTitle(i),
                        AndroidNativeGetAnimeTitleOption(i),
                        AndroidNativeGetAnimeStYear(i),
                        AndroidNativeGetAnimeStMonth(i),
                        AndroidNativeGetAnimeStDay(i),
                        AndroidNativeGetAnimeStHour(i),
                        AndroidNativeGetAnimeStMinute(i),
                        AndroidNativeGetAnimeEndYear(i),
                        AndroidNativeGetAnimeEndMonth(i),
                        AndroidNativeGetAnimeEndDay(i),
                        AndroidNativeGetAnimeEndHour(i),
                        AndroidNativeGetAnimeEndMinute(i),
                        AndroidNativeGetAnimeVoice(i),
                        AndroidNativeGetAnimeNoticeBeforeMinute(i),
                        AndroidNativeGetAnimeVoiceVolume(i));
            }
        } else {
            for (int i=0; i < ANIME_ENTRY_MAX; i++) {
                if (AndroidNativeIsSetAnime(i) == false) {
                    continue;
                }
                AndroidNativeCancelAnimeSchedule(i, true);
            }
        }
    }

    /**
     * アニメ通知が有効化されているか否かを返します。
     * @return 有効ならtrue
     */
    public static boolean AndroidNativeGetAnimeNoticeEnabled() {
        SharedPreferences prefs = MainichiComApplication.MainActivity_Context.getSharedPreferences(P_SAVEKEY_ANIME_COMMON_PREFIX, MODE_PRIVATE);
        // Enabled when the setting was never written.
        return prefs.getBoolean(P_SAVEKEY_ANIME_NOTICE_ENABLED, true);
    }

    /**
     * 日付から曜日番号を返します。
     * @param y 年
     * @param m 月
     * @param d 日
     * @return 曜日番号 (0:日-6:土)
     */
    public static int AndroidNativeGetDateToWeekNo(int y, int m, int d) {

        Calendar cal = Calendar.getInstance();
        // The month is 1-based, because get24Date formats it straight into a date string.
        // Subtracting 1 from DAY_OF_WEEK gives 0 for Sunday up to 6 for Saturday.
        cal.setTimeInMillis(get24Date(y, m, d, 0, 0));

        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }


    /**
     * 通知許可状態を返します。
     * @return 通知許可状態
     */
    public static boolean AndroidNativeGetNotificationPermission() {
        // Reports whether notifications are enabled for the app as a whole, not for one channel.
        return (NotificationManagerCompat.from(MainichiComApplication.MainActivity_Context)).areNotificationsEnabled();
    }


    /**
     * OSバージョン毎の通知処理
     * @param am AlarmManager
     * @param limitMillis ミリ秒 通知日時
     * @param pending 通知(コールバック用内容)
     */
    public static void setAlarmNotice(AlarmManager am, long limitMillis, PendingIntent pending) {
        // From API 23, setAlarmClock is used, with a show intent that opens AppActivity. From API
        // 19 to 22, setExact is used. Below 19, plain set fires at the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(MainichiComApplication.MainActivity_Context, AppActivity.class);
            PendingIntent app = PendingIntent.getActivity(MainichiComApplication.MainActivity_Context, ALARM_CLOCK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(limitMillis, app), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, limitMillis, pending);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, limitMillis, pending);
        }
    }

    /**
     * OSバージョン毎の通知処理
     * @param am AlarmManager
     * @param limitMillis ミリ秒 通知日時
     * @param limitSec ミリ秒 再通知感覚
     * @param pending 通知(コールバック用内容)
     */
    public static void setAlarmNoticeRepeat(AlarmManager am, long limitMillis, long limitSec, PendingIntent pending) {
        // limitSec is in milliseconds. From API 19, only one alarm is set, at limitMillis +
        // limitSec. Below 19, a repeating alarm is set that starts at limitMillis. For example,
        // 300000 fires once five minutes after limitMillis on newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(MainichiComApplication.MainActivity_Context, AppActivity.class);
            PendingIntent app = PendingIntent.getActivity(MainichiComApplication.MainActivity_Context, ALARM_CLOCK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(limitMillis + limitSec, app), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, limitMillis + limitSec, pending);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, limitMillis, limitSec, pending);
        }
    }

    /**
     * アラーム・アニメ通知のIDに対するPendingIntentを返します。
     * @param no 通知種別
     * @param noticeID 通知識別子
     * @param flag PendingIntentのフラグ
     * @return PendingIntent
     */
    public static PendingIntent getAlarmPendingIntent(int no, int noticeID, int flag) {
        // With no message, the intent still matches the one created at scheduling time, because
        // extras do not take part in PendingIntent matching.
        return getAlarmPendingIntent(no, noticeID, flag, null);
    }

    /**
     * アラーム・アニメ通知のIDに対するPendingIntentを返します。
     * @param no 通知種別
     * @param noticeID 通知識別子
     * @param flag PendingIntentのフラグ
     * @param msg 通知メッセージ
     * @return PendingIntent
     */
    public static PendingIntent getAlarmPendingIntent(int no, int noticeID, int flag, String msg) {
        return getAlarmPendingIntent(no, noticeID, flag, msg, false);
    }

    /**
     * アラーム・アニメ通知のIDに対するPendingIntentを返します。
     * @param no 通知種別
     * @param noticeID 通知識別子
     * @param flag PendingIntentのフラグ
     * @param msg 通知メッセージ
     * @param isSnooze スヌーズ通知ならtrue
     * @return PendingIntent
     */
    public static PendingIntent getAlarmPendingIntent(int no, int noticeID, int flag, String msg, boolean isSnooze) {
        // Each id becomes the broadcast's request code. Since extras are not compared, the
        // receiver and the id alone identify the PendingIntent.
        Intent intent = new Intent(MainichiComApplication.MainActivity_Context, AlarmReceiver.class);
        intent.putExtra(INTENT_ALARM_TYPE, no);
        intent.putExtra(INTENT_ALARM_ID, noticeID);
        intent.putExtra(INTENT_ALARM_SNOOZE_FLAG, isSnooze);
        // The message extra is added only when given. A FLAG_UPDATE_CURRENT call without a message
        // leaves no message in the intent.
        if (msg != null) {
            intent.putExtra(INTENT_ALARM_MESSAGE, msg);
        }
        return PendingIntent.getBroadcast(MainichiComApplication.MainActivity_Context, noticeID, intent, flag);
    }

    /**
     * PendingIntentが生成済みかを返します。
     * @param no 通知種別
     * @param noticeID 通知識別子
     * @return 生成済みならtrue
     */
    public static boolean isSetPending(int no, int noticeID) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for
        // one without creating it. It does not ask AlarmManager whether an alarm is set.
        return getAlarmPendingIntent(no, noticeID, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * ネットワークに接続されているかを返します。
     * @return 接続されているならtrue
     */
    public static boolean AndroidNativeIsNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) MainichiComApplication.MainActivity_Context.getSystemService(CONNECTIVITY_SERVICE);
        // No active network gives false. Otherwise the result is that network's connected state.
        if (conMgr.getActiveNetworkInfo() != null) {
            return conMgr.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /**
     * (OKなし)URLへ飛ぶ
     * @param url URL
     * @param needEsc '#'をエスケープするならtrue
     */
    public static boolean AndroidNativeOpenURL(String url, boolean needEsc) {
        // With needEsc, each '#' becomes "%23", so it stays part of the address instead of
        // starting a fragment. For example, "a#b" becomes "a%23b".
        Uri uri = (needEsc) ? Uri.parse(url.replaceAll("#", "%23")) : Uri.parse(url);
        Intent intent = new Intent(
                Intent.ACTION_VIEW, uri);
        // Returns false when no app can open the address, instead of starting an activity that
        // cannot resolve.
        if (intent.resolveActivity(MainichiComApplication.MainActivity_Context.getPackageManager()) != null) {
            MainichiComApplication.MainActivity.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Playストアの定期購入管理画面へ飛ぶ
     * @param sku 定期購入のSKU
     */
    public static boolean AndroidNativeOpenSubscriptions(String sku) {
        // Builds the Play Store subscription page address from the SKU and this app's package
        // name, without escaping.
        return AndroidNativeOpenURL(String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, MainichiComApplication.MainActivity_Context.getPackageName()), false);
    }

    /**
     * インテント作成
     * @param scheme スキーム
     * @param host ホスト名
     * @return Intent インスタンス
     */
    private static Intent createScheme(String scheme, String host) {
        Uri uri = Uri.parse(scheme + "://" + host);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * スキームを開く(OKなし)
     * @param scheme スキーム
     * @param host ホスト名
     */
    public static void AndroidNativeOpenScheme(String scheme, String host) {
        // The intent is started without a check. AndroidNativeCanOpenScheme reports beforehand
        // whether any activity can handle it.
        Intent intent = createScheme(scheme, host);
        MainichiComApplication.MainActivity.startActivity(intent);
    }

    /**
     * インテントできるか否かを判定します
     * @param intent インスタンス
     * @return インテント可否
     */
    private static boolean AndroidNativeCheckImplicitIntent(Intent intent) {
        PackageManager packageManager = MainichiComApplication.MainActivity_Context.getPackageManager();
        List list = packageManager.queryIntentActivities(intent, 0);
        // True when at least one activity matches the intent.
        return list.size() > 0;
    }

    /**
     * スキームが起動できるか否かを返します
     * @param scheme スキーム
     * @param host ホスト名
     * @return 起動可否
     */
    public static boolean AndroidNativeCanOpenScheme(String scheme, String host) {
        Intent intent = createScheme(scheme, host);
        return AndroidNativeCheckImplicitIntent(intent);
    }

    /**
     * アプリ詳細画面のインテント作成
     * @param action アクション
     * @return Intent インスタンス
     */
    private static Intent createAppliScheme(String action) {
        // Addresses this app's own package, as in "package:" followed by the package name.
        Uri uri = Uri.parse("package:" + MainichiComApplication.MainActivity.getPackageName());
        return new Intent(action, uri);
    }

    /**
     * アプリ詳細画面を開く
     */
    public static void AndroidNativeNativeOpenSettings() {
        Intent intent = createAppliScheme("android.settings.APPLICATION_DETAILS_SETTINGS");
        MainichiComApplication.MainActivity.startActivity(intent);
    }

    // Accel ----------

    public static native void onAlarmCallback(int no, String msg, boolean isSnooze);

    /**
     * The declarations from here are callbacks into native code. onDialogFinish, onVoiceStop,
     * onAccel, onScheduleStartupFinish and onScheduleEdit are called within this class.
     */
    public static native void onReceiveResumeAlarmCallback();

    private static native void onVoiceStop(int pno, int mode);

    private static native void onAccel(int mode);

    private static native void onDialogFinish(int result);

    private static native void onScheduleStartupFinish(boolean zero);

    private static native void onScheduleEdit(int result);

    public static void AndroidStartAccel() {
        // The helper is created and started only once. Later calls do nothing while it exists.
        // Each sensor sample goes to setCurAccel, and errors there are only printed.
        if (MainichiComApplication.accelHelper == null) {
            MainichiComApplication.accelHelper = new AccelHelper(MainichiComApplication.MainActivity);
            MainichiComApplication.accelHelper.setAccelListener(new AccelHelper.AccelListener() {
                @Override
                public void accelUpdated(float ax, float ay, float az) {
                    try {
                        setCurAccel(ax, ay, az);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (MainichiComApplication.accelHelper != null) {
                MainichiComApplication.accelHelper.start();
            }
        }
    }

    public static void setCurAccel(float ax, float ay, float az) {
        dst_acceleration_x = ax;
        dst_acceleration_y = ay;
        dst_acceleration_z = az;

        // Total change since the previous sample across the three axes.
        float curMove = fabs(dst_acceleration_x - last_dst_acceleration_x) + fabs(dst_acceleration_y - last_dst_acceleration_y) + fabs(dst_acceleration_z - last_dst_acceleration_z);

        // Moving average that keeps 70 percent of the old value. For example, starting from 0 with
        // a change of 2 on each sample, it goes to 0.6 and then 1.02.
        lastMove = (lastMove * 0.7f + curMove * 0.3f);

        // Stored so the next sample measures its change from this one.
        last_dst_acceleration_x = dst_acceleration_x;
        last_dst_acceleration_y = dst_acceleration_y;
        last_dst_acceleration_z = dst_acceleration_z;


        // Extra-large screens shake at above 1.0 and other screens at above 1.5. A shake resets
        // the average. A sample that shakes is not also checked for tilt.
        if (isHoneycombTablet(MainichiComApplication.MainActivity_Context)) {
            if (lastMove > 1.0f) {
                onAccel(ACCEL_SHAKE);
                lastMove = 0;
            } else {
                setCurAngle(ax, ay, az);
            }
        } else {
            if (lastMove > 1.5f) {
                onAccel(ACCEL_SHAKE);
                lastMove = 0;
            } else {
                setCurAngle(ax, ay, az);
            }
        }
    }

    public static void setCurAngle(float ax, float ay, float az) {
        // Tilt events use hysteresis. UP fires when ay drops below -1.0 and cannot fire again
        // until ay rises above -0.2. For example, -1.2 fires, -0.5 does nothing, and -0.1 unlocks.
        if (!_isBendUpLock) {
            if (ay < ACCEL_BEND_UP) {
                // 上イベント
                onAccel(ACCEL_UP);
                _isBendUpLock = true;
            }
        } else {
            if (ay > ACCEL_BEND_UP_UNLOCK) {
                _isBendUpLock = false;
            }
        }

        // DOWN is checked only while UP is unlocked. It fires above 0.45 and unlocks below 0.0.
        // Its unlock also waits while UP is locked.
        if (!_isBendUpLock) {
            if (!_isBendDownLock) {
                if (ay > ACCEL_BEND_DOWN) {
                    // 下イベント
                    onAccel(ACCEL_DOWN);
                    _isBendDownLock = true;
                }
            } else {
                if (ay < ACCEL_BEND_DOWN_UNLOCK) {
                    _isBendDownLock = false;
                }
            }
        }
    }


    public static boolean isHoneycomb() {
        // True on API 11 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;   // 11で始まる
    }

    public static boolean isHoneycombTablet(Context context) {
        // Compares only the size bits of screenLayout with XLARGE.
        return isHoneycomb() && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Event codes passed to onAccel.
     */
    static int ACCEL_SHAKE = 0;
    static int ACCEL_UP = 1;
    static int ACCEL_DOWN = 2;

    /**
     * Largest change that AndroidAccelUpdate applies to each axis of the current value per call.
     */
    static final float MAX_ACCEL_D = 0.1f;
    static final float ACCEL_BEND_UP = -1.0f;                        // アクセルイベント-上
    static final float ACCEL_BEND_UP_UNLOCK = -0.2f;    // アクセルイベント-上-アンロック

    static final float ACCEL_BEND_DOWN = 0.45f;                    // アクセルイベント-下
    static final float ACCEL_BEND_DOWN_UNLOCK = 0.0f; // アクセルイベント-下-アンロック

    /**
     * Starts at -1, so the first update measures from -1. That gap is large, and the blend factor
     * is capped at 0.4.
     */
    static long lastTimeMSec = -1;

    static boolean _isBendUpLock = false;
    static boolean _isBendDownLock = false;

    /**
     * Smoothed x, y and z returned by AndroidGetAccelValue.
     */
    static float[] accel = {0.0f, 0.0f, 0.0f};
    /**
     * Moving average of sample-to-sample change, compared with the shake thresholds.
     */
    static float lastMove;

    /**
     * Smooths in two stages: the current value moves toward the latest sensor target by at most
     * 0.1 per axis per call, and the output is then blended toward the current value.
     */
    public static void AndroidAccelUpdate(int now) {

        float dX, dY, dZ;

        // 加速ターゲットとの差分計算
        dX = dst_acceleration_x - acceleration_x;
        dY = dst_acceleration_y - acceleration_y;
        dZ = dst_acceleration_z - acceleration_z;

        // 加速度が加速度の限界を超えているなら、限界までに加速度を丸める
        if (dX > MAX_ACCEL_D)
            dX = MAX_ACCEL_D;
        if (dX < -MAX_ACCEL_D)
            dX = -MAX_ACCEL_D;
        if (dY > MAX_ACCEL_D)
            dY = MAX_ACCEL_D;
        if (dY < -MAX_ACCEL_D)
            dY = -MAX_ACCEL_D;
        if (dZ > MAX_ACCEL_D)
            dZ = MAX_ACCEL_D;
        if (dZ < -MAX_ACCEL_D)
            dZ = -MAX_ACCEL_D;

        // 現在値をターゲットに近づける
        acceleration_x += dX;
        acceleration_y += dY;
        acceleration_z += dZ;

        // d is how far now has moved since the previous call.
        int d = now - (int) lastTimeMSec;
        lastTimeMSec = now;
        // The blend factor grows with d. For example, 16 gives 0.192, 33 gives 0.396, and anything
        // from 34 up is capped at 0.4.
        float dt = d * 0.2f * 60.0f / 1000.0f;

        // 補間係数の上限
        if (dt > 0.4f) {
            dt = 0.4f;
        }

        // Each axis moves the fraction dt of the way from its smoothed value toward the current
        // value.
        accel[0] = (acceleration_x * dt) + (accel[0] * (1.0f - dt));
        accel[1] = (acceleration_y * dt) + (accel[1] * (1.0f - dt));
        accel[2] = (acceleration_z * dt) + (accel[2] * (1.0f - dt));
    }

    /**
     * Current values that move toward the dst targets.
     */
    static float acceleration_x = 0.0f;
    static float acceleration_y = 0.0f;
    static float acceleration_z = 0.0f;

    /**
     * Latest raw sample, written by setCurAccel.
     */
    static float dst_acceleration_x = 0.0f;
    static float dst_acceleration_y = 0.0f;
    static float dst_acceleration_z = 0.0f;

    /**
     * Previous raw sample, used to measure motion for shake detection.
     */
    static float last_dst_acceleration_x = 0.0f;
    static float last_dst_acceleration_y = 0.0f;
    static float last_dst_acceleration_z = 0.0f;

    public static float AndroidGetAccelValue(int n) {
        // n is 0, 1 or 2 for x, y or z.
        return accel[n];
    }


    /**
     * すべての許可状態を調べて、許可ならtrueを返します。<br>
     * 特定の許可状態だけを調べる場合、permissionFlags を調べたいフラグにします。
     * @param permissionFlags 許可状態を調べたいフラグ
     * @return すべて許可ならtrue
     */
    public static boolean isAllowedPermissions(final int permissionFlags) {
        // The denied list is cleared first, so after this call it holds only the permissions
        // denied in this check, which requestPermissions then asks for.
        Logger.v("Permission", String.format("isAllowedPermissions: %d", permissionFlags));

        PermissionActivity.resetPermissionDeniedList();

        List<String> permissionList = new ArrayList<>();
        // 許可状態
        // カレンダー
        if ((permissionFlags & PermissionActivity.PERMISSION_CALENDAR) != 0) {
            // The calendar flag adds both the read and the write permission. Every other flag adds
            // one permission.
            permissionList.add(Manifest.permission.READ_CALENDAR);
            permissionList.add(Manifest.permission.WRITE_CALENDAR);
        }
        // ファイル
        if ((permissionFlags & PermissionActivity.PERMISSION_STORAGE) != 0) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // アカウント
        if ((permissionFlags & PermissionActivity.PERMISSION_ACCOUNT) != 0) {
            permissionList.add(Manifest.permission.GET_ACCOUNTS);
        }
        // マイク
        if ((permissionFlags & PermissionActivity.PERMISSION_AUDIO) != 0) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        // 電話
        if ((permissionFlags & PermissionActivity.PERMISSION_PHONE) != 0) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        String[] permissions = new String[permissionList.size()];
        permissions = permissionList.toArray(permissions);
        // The check and the filling of the denied list are done in PermissionActivity with the
        // main activity.
        return PermissionActivity.isAllowedPermissions(MainichiComApplication.MainActivity, permissions, true);
    }

    /**
     * 権限のリクエストを行います
     */
    public static void requestPermissions() {
        // Asks for the denied list from the last isAllowedPermissions call, so that call has to
        // come first.
        Logger.v("Permission", "requestPermissions");

        // 権限許可の必要なものがあったので、許可状態を見るアクティビティを表示する
        List<String> permissions = PermissionActivity.getPermissionDeniedList();
        Intent intent = new Intent(MainichiComApplication.MainActivity, PermissionActivity.class);
        PermissionActivity.putExtraRequestPermission(intent, permissions);
        PermissionActivity.putExtraRequestCode(intent, PermissionActivity.REQ_CODE_RET_REQUEST_MAIN_SCENE);
        // The result comes back to the main activity under
        // MainichiComApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE.
        MainichiComApplication.MainActivity.startActivityForResult(intent, MainichiComApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE);
    }

    /**
     * 必要な権限がすべて許可されているかを返します。<br>
     * 必要な永続系の権限が不足しているとfalseを返します。
     * @return 不足する権限がないならtrue
     */
    public static boolean isAllowedRequiredPermissions() {
        // Uses the denied list left by the last isAllowedPermissions call and does not check
        // permissions again.
        boolean isAllowedPermissions = true;
        {
            List<String> list = PermissionActivity.getPermissionDeniedList();
            if ( list.size() > 0 ) {
                // すべて許可されていない
                isAllowedPermissions = false;
            }
        }

        boolean isAllowedOverlayPermission = true;
        // From API 29, permission to draw over other apps is also required.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 他のアプリの上に重ねて表示許可　必須
            if (PermissionActivity.isAllowedPermissionOverlay(MainichiComApplication.MainActivity_Context) == false) {
                isAllowedOverlayPermission = false;
            }
        }

        return (isAllowedPermissions && isAllowedOverlayPermission);
    }


    /**
     * One calendar event as read by AndroidNativeGetSchedule. Start and end times are milliseconds
     * since the epoch.
     */
    public static class ScheduleData {
        long id;
        String title;
        int all_day;
        long start_time;   // ミリ秒
        long end_time;    // ミリ秒
        String rrule;
    }

    /**
     * Filled by AndroidNativeGetSchedule. The index getters below read from it, and an index
     * outside the list gives a default value.
     */
    public static ArrayList<ScheduleData> schedule_list = new ArrayList<ScheduleData>();

    public static boolean schedule_start_flag = false;

    public static void AndroidNativeInitSchedule() {
        // Set to true here and false by AndroidNativeReleaseSchedule. Both clear the list.
        schedule_start_flag = true;
        schedule_list.clear();
    }

    public static void AndroidNativeReleaseSchedule() {
        schedule_start_flag = false;
        schedule_list.clear();
    }

    public static void AndroidNativeStartSchedule() {
        // Reports to native code right away that startup finished, passing true.
        onScheduleStartupFinish(true);
    }

    public static int AndroidNativeGetSchedule() {

        // 抽出するものはID、タイトル、終日、開始、終了、繰り返し

        schedule_list.clear();

        Calendar beginTime = Calendar.getInstance();
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        // The window starts at midnight today and ends 93 days later.
        Long startMillis = beginTime.getTimeInMillis();
        beginTime.add(Calendar.DATE, 93);
        Long endMillis = beginTime.getTimeInMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI needs the begin and end times appended to its path.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        //列
        String Projection[] = {
                CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.RRULE
        };

        //条件
        String where = CalendarContract.Instances.BEGIN + " >= ? and " + CalendarContract.Instances.BEGIN + " < ?";
        String Selection[] = {startMillis + "", endMillis + ""};

        // 開始日時の昇順で取得
        Cursor cursor = MainichiComApplication.MainActivity.getContentResolver().query(builder.build(),
                Projection,
                where,
                Selection,
                CalendarContract.Instances.BEGIN + " ASC");

        // 繰り返しの予定は同じイベントIDで複数取得されるので重複を除く
        HashMap<String, String> getID = new HashMap();

        // Results are sorted by start time, so the first row of a repeating event is its earliest
        // occurrence, and later rows with the same event id are skipped.
        while (cursor.moveToNext()) {
            if (getID.containsKey(cursor.getString(0)) == true) {
                continue;
            }
            ScheduleData sd = new ScheduleData();
            sd.id = cursor.getLong(0);
            sd.title = cursor.getString(1);
            sd.all_day = cursor.getInt(2);
            sd.start_time = cursor.getLong(3);    // ミリ秒
            sd.end_time = cursor.getLong(4);   // ミリ秒
            sd.rrule = cursor.getString(5);
            schedule_list.add(sd);

            final int SCHEDULE_MAX = 100;
            // Stops after 100 events. The check runs before the id is recorded, which does not
            // matter because the loop ends.
            if (schedule_list.size() >= SCHEDULE_MAX) {
                break;
            }

            getID.put(cursor.getString(0), sd.title);

        }
        cursor.close();
        // The cursor is closed before the count is returned.
        return schedule_list.size();
    }

    public static int AndroidNativeGetScheduleCount() {
        return schedule_list.size();
    }

    public static String AndroidNativeGetScheduleTitle(int index) {

        if (schedule_list.size() > index) {
            return schedule_list.get(index).title;
        }
        return "";
    }

    /**
     * Null means the event does not repeat and gives 0. The FREQ tests run in order: daily 1,
     * weekly 2, monthly 4, yearly 5. Anything else gives -1. For example, "FREQ=WEEKLY;BYDAY=MO"
     * gives 2.
     */
    private static int getRecurrenceRuleType(String rrule) {
        if (rrule == null) {
            return 0; // 繰り返しなし
        }

        // 随時不明
        int type = -1;
        if (rrule.indexOf("FREQ=DAILY") != -1) {
            type = 1; // 毎日
        } else if (rrule.indexOf("FREQ=WEEKLY") != -1) {
            type = 2; // 毎週
        } else if (rrule.indexOf("FREQ=MONTHLY") != -1) {
            type = 4; // 毎月
        } else if (rrule.indexOf("FREQ=YEARLY") != -1) {
            type = 5; // 毎年
        }

        return type;
    }

    public static int AndroidNativeGetScheduleType(int index) {

        // An index past the end gives 0, the same value as a non-repeating event.
        int type = 0;
        if (schedule_list.size() <= index) {
            return type;
        }

        type = getRecurrenceRuleType(schedule_list.get(index).rrule);

        return type;
    }

    public static double AndroidNativeGetScheduleTime(int index) {

        if (schedule_list.size() > index) {
            // Integer division drops the milliseconds before the result becomes a double. For
            // example, 1500 ms gives 1.0.
            return schedule_list.get(index).start_time / 1000;   // 秒に直す(落とす)
        }
        return 0.0;
    }

    public static boolean AndroidNativeIsScheduleAllDay(int index) {

        if (schedule_list.size() > index) {
            // The calendar's ALL_DAY column holds 1 for all-day events.
            return (schedule_list.get(index).all_day == 1);
        }
        return false;
    }

    public static void AndroidNativeAddSchedule() {
        // Opens the calendar app's new-event screen, started for a result with RETURN_INTENT.
        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setData(CalendarContract.Events.CONTENT_URI);
        MainichiComApplication.MainActivity.startActivityForResult(calIntent, RETURN_INTENT);
    }

    public static void AndroidNativeEditSchedule(int index) {
        if (schedule_list.size() > index) {
            ScheduleData sd = schedule_list.get(index);
            // Opens the event by its id, which does not change between occurrences, so any
            // occurrence of a repeating event opens the same event.
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, sd.id);
            Intent calIntent = new Intent(Intent.ACTION_VIEW);
            calIntent.setData(eventUri);
            MainichiComApplication.MainActivity.startActivityForResult(calIntent, RETURN_INTENT);
        }
    }

    public static void AndroidNativeScheduleEditCallback() {
        // Reports an edit to native code, passing 1.
        onScheduleEdit(1);
    }

    public static long AndroidNativeTimeAddMin(long base, int val) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(base);
        // Calendar.add follows calendar rules instead of adding fixed milliseconds. The methods
        // below work the same way. For example, adding one day across a clock change keeps the
        // same wall-clock time, and adding one month to day 31 ends on the last day of a shorter
        // month.
        cal.add(Calendar.MINUTE, val);
        return cal.getTimeInMillis();
    }

    public static long AndroidNativeTimeAddHour(long base, int val) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(base);
        cal.add(Calendar.HOUR_OF_DAY, val);
        return cal.getTimeInMillis();
    }

    public static long AndroidNativeTimeAddDay(long base, int val) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(base);
        cal.add(Calendar.DATE, val);
        return cal.getTimeInMillis();
    }

    public static long AndroidNativeTimeAddMonth(long base, int val) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(base);
        cal.add(Calendar.MONTH, val);
        return cal.getTimeInMillis();
    }

    public static long AndroidNativeStringToUll(String val)
    {
        // Parses a signed long. Input that is not a number, or is larger than Long.MAX_VALUE,
        // throws NumberFormatException.
        return Long.parseLong(val);
    }

    public static boolean AndroidNativeCheckInjusticeTools() {  // 起動チェックを通らない場合はtrue
        // Returns true when BootChecker.pass returns false.
        return (!BootChecker.pass(MainichiComApplication.MainActivity_Context));
    }
}
