/*
 * Checks the app's runtime permissions and asks the user to grant the missing ones. Static helpers
 * test permissions with PermissionChecker and can record each denied one in a shared static list;
 * resetPermissionDeniedList must run before anything adds to that list. A caller packs the wanted
 * permissions, joined by commas, and a request code into an Intent for this activity. onCreate
 * reads those extras and calls requestPermissions, and onRequestPermissionsResult rebuilds the
 * denied list from the reply and finishes for the two known codes. Separate static dialogs send
 * the user to the app-details or overlay settings, and the static permissionDialog records whether
 * one is open.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

/**
 * アプリで利用するパーミッションの確認とパーミッション許可画面の表示を行う Activity
 */
public class PermissionActivity extends Activity {
    private static final String LOG_TAG = "PermissionActivity";

    /**
     * Extra key holding one permission name, or several joined by commas; onCreate splits the
     * value back on commas.
     */
    private static final String EXTRA_NAME_PERMISSION = "request_permission";
    /**
     * Request codes passed to requestPermissions and echoed back in the result callback; only
     * these two make the activity finish.
     */
    public static final int REQ_CODE_RET_REQUEST_LAUNCH = 10;
    public static final int REQ_CODE_RET_REQUEST_MAIN_SCENE = 20;
    private static final String EXTRA_NAME_REQUEST_CODE = "request_code";

    /**
     * Powers of two, so they can be combined with OR, e.g. CALENDAR | AUDIO = 1 | 8 = 9.
     */
    public static final int PERMISSION_NONE = 0;            // プレースホルダ
    public static final int PERMISSION_CALENDAR = 1;        // READ_CALENDAR, WRITE_CALENDAR
    public static final int PERMISSION_STORAGE = 2;         // WRITE_EXTERNAL_STORAGE
    public static final int PERMISSION_ACCOUNT = 4;         // GET_ACCOUNTS
    public static final int PERMISSION_AUDIO = 8;            // RECORD_AUDIO
    public static final int PERMISSION_PHONE = 16;            // READ_PHONE_STATE

    /**
     * Six entries checked by isAllowedPermissionAll; the calendar group counts as two separate
     * permissions here.
     */
    public static final String[] uses_permissions = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Null until resetPermissionDeniedList first runs, so adding or checking with denyInfo true
     * requires a prior reset.
     */
    private static List<String> permissionDeniedList;

    /**
     * 許可されなかったパーミッションリストを初期化する
     */
    public static void resetPermissionDeniedList() {
        // Builds a new list rather than clearing the old one, so a list fetched earlier through
        // getPermissionDeniedList keeps its old contents.
        permissionDeniedList = new ArrayList<>();
    }

    /**
     * 許可されなかったパーミッションリストを取得する
     *
     * @return List<String> 許可されなかったパーミッションリストのインスタンス
     */
    public static List<String> getPermissionDeniedList() {
        // Returns the live shared list, not a copy; it is null if reset has never been called.
        return permissionDeniedList;
    }

    /**
     * 許可されなかったパーミッションを追記する
     *
     * @param perm 追記するパーミッションキーワード（Manifest.permission.*）
     */
    public static void addPermissionDeniedList(String perm) {
        // Rejects duplicates so each permission appears at most once, and logs an error when one
        // repeats.
        if (permissionDeniedList.contains(perm)) {
            Logger.e(LOG_TAG, String.format("already registered item: %s", perm));
            return;
        }

        permissionDeniedList.add(perm);
    }

    /**
     * キーワードで指定されたパーミッションが許可されているか状態をチェックする
     *
     * @param context  呼び出し元のコンテキスト
     * @param keyword  調べるパーミッションのキーワード
     * @param denyInfo パーミッション状態がNGの場合にリストに追記するか
     * @return boolean パーミッションが許可されていればtrue
     */
    public static boolean isAllowedPermission(Context context, String keyword, boolean denyInfo) {
        Logger.v(LOG_TAG, "isAllowedPermission");

        // Runtime permissions start at API 23 (M); below that they are granted at install, so the
        // check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 5.x以下の場合は対象外のため常にtrue
            return true;
        }

        // PermissionChecker can also report a denial by app-op, so any result other than
        // PERMISSION_GRANTED is treated as denied.
        int result = PermissionChecker.checkSelfPermission(context, keyword);
        Logger.v(LOG_TAG, String.format(" check[%s]: %d (Y: %d, N: %d)", keyword, result, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (denyInfo) {
                addPermissionDeniedList(keyword);
            }

            return false;
        }
    }

    /**
     * 特定パーミッションの許可状態で分岐が必要な処理に対応したis...メソッド
     *
     * @param context  呼び出し元のコンテキスト
     * @param permsSet 調べるパーミッションの配列
     * @param denyInfo パーミッション状態がNGの場合にリストに追記するか
     * @return boolean パーミッションがすべて許可されていればtrue
     */
    public static boolean isAllowedPermissions(Context context, String[] permsSet, boolean denyInfo) {
        Logger.v(LOG_TAG, "isAllowedPermissions");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 5.x以下の場合は対象外のため常にtrue
            return true;
        }

        // With denyInfo true the loop keeps going so every denied entry is recorded; with false it
        // stops at the first denial. Example: [granted, denied B, denied C] with true records B
        // and C and returns false, while with false it returns false without checking C.
        boolean result = true;
        for (String perm : permsSet) {
            if (!isAllowedPermission(context, perm, denyInfo)) {
                if (denyInfo) {
                    result = false;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * このアプリで利用するすべてのパーミッションが許可されているか状態をチェックする
     *
     * @param context  呼び出し元のコンテキスト
     * @param denyInfo パーミッション状態がNGの場合にリストに追記するか
     * @return boolean 対象パーミッションすべてが許可されていればtrue
     */
    public static boolean isAllowedPermissionAll(Context context, boolean denyInfo) {
        Logger.v(LOG_TAG, "isAllowedPermissionAll");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 5.x以下の場合は対象外のため常にtrue
            return true;
        }

        boolean result = true;
        // Same collect-or-stop loop as isAllowedPermissions, run over uses_permissions.
        for (String perm : uses_permissions) {
            if (!isAllowedPermission(context, perm, denyInfo)) {
                if (denyInfo) {
                    result = false;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * 許可を求められるパーミッションをIntentにセットする
     *
     * @param intent 送信するIntent
     * @param perm   パーミッションキーワード
     */
    public static void putExtraRequestPermission(Intent intent, String perm) {
        intent.putExtra(EXTRA_NAME_PERMISSION, perm);
    }

    /**
     * 許可を求められるパーミッションをIntentにセットする
     *
     * @param intent    送信するIntent
     * @param permSet 　パーミッションキーワードの配列
     */
    public static void putExtraRequestPermission(Intent intent, String[] permSet) {
        // Appends a comma after each name and then drops the last character, e.g. {"a","b"} gives
        // "a,b," and then "a,b". The array must not be empty: length 0 makes the substring end -1,
        // which throws StringIndexOutOfBoundsException.
        StringBuilder exCat = new StringBuilder();
        for (int i = 0; i < permSet.length; i++) {
            exCat.append(permSet[i]).append(",");
        }

        intent.putExtra(EXTRA_NAME_PERMISSION, exCat.substring(0, exCat.length() - 1));
    }

    /**
     * 許可を求められるパーミッションをIntentにセットする
     *
     * @param intent  送信するIntent
     * @param permSet 　パーミッションキーワードの配列
     */
    public static void putExtraRequestPermission(Intent intent, List<String> permSet) {
        // Converts the list to an array and uses the array overload, so the same non-empty rule
        // applies.
        String[] array = permSet.toArray(new String[permSet.size()]);
        PermissionActivity.putExtraRequestPermission(intent, array);
    }

    /**
     * 許可を求められるパーミッションをIntentから取得する
     *
     * @param intent 呼び出し元から受け取ったIntent
     * @return 許可を求めるパーミッションキーワード
     */
    public static String getExtraRequestPermission(Intent intent) {
        // Null when the extra was never set.
        return intent.getStringExtra(EXTRA_NAME_PERMISSION);
    }

    /**
     * 許可を求めるパーミッションの種別を示すリクエストコードをIntentにセットする
     *
     * @param intent 送信するIntent
     * @param code   リクエストコード
     */
    public static void putExtraRequestCode(Intent intent, int code) {
        intent.putExtra(EXTRA_NAME_REQUEST_CODE, code);
    }

    /**
     * 許可を求めるパーミッションの種別を示すリクエストコードをIntentから取得する
     *
     * @param intent 呼び出し元から受け取ったIntent
     * @return 許可を求めるパーミッションのリクエストコード
     */
    public static int getExtraRequestCode(Intent intent) {
        // Defaults to -1 when absent; -1 matches neither known code, so the result callback logs
        // an error and leaves the activity open.
        return intent.getIntExtra(EXTRA_NAME_REQUEST_CODE, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(LOG_TAG, "onCreate");

        // Intent からパーミッションを取得
        Intent intent = getIntent();
        // Must have been set with putExtraRequestPermission; a null value would make the split
        // below throw a NullPointerException.
        String req_perm = getExtraRequestPermission(intent);
        Logger.v(LOG_TAG, String.format("getExtraRequestPermission: %s", req_perm));
        int req_code = getExtraRequestCode(intent);
        Logger.v(LOG_TAG, String.format("getExtraRequestCode: %d", req_code));

        // split with limit 0 drops trailing empty strings, so "a,b" gives exactly [a, b].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // パーミッションのリクエスト
            requestPermissions(req_perm.split(",", 0), req_code);
        } else {
            // Android 5.x以下はパーミッション対象外のため何もせずに終了
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.v(LOG_TAG, "onRequestPermissionsResult");

        // Starts a fresh list so it reflects only this reply; any entries added earlier by
        // isAllowed* checks are dropped.
        resetPermissionDeniedList();

        // コールバック結果の処理（ログ出力）
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            Logger.v(LOG_TAG, String.format(" perm[%d]: %2d %s", i, grantResults[i], perm));

            if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                // 拒否された場合はパーミッションリストへ追加
                addPermissionDeniedList(perm);
            }
        }

        // This switch only logs unknown codes; neither known code does any work here.
        switch (requestCode) {
            case REQ_CODE_RET_REQUEST_LAUNCH:
                break;
            case REQ_CODE_RET_REQUEST_MAIN_SCENE:
                break;
            default:
                Logger.e(LOG_TAG, String.format("error: invalid request code: %d", requestCode));
                break;
        }

        // コールバック受けのファイナル処理
        if (requestCode == REQ_CODE_RET_REQUEST_LAUNCH) {
            finish();
        } else if (requestCode == REQ_CODE_RET_REQUEST_MAIN_SCENE) {
            finish();
        }
    }

    /**
     * Set by either show method and cleared by the button handlers, so a non-null value means a
     * dialog was shown and no button has been pressed yet.
     */
    private static Dialog permissionDialog;

    public static boolean isShowDialog() {
        return (permissionDialog != null);
    }

    /**
     * 許可されなかったパーミッションが存在する場合に再度リクエストするときの処理
     *
     * @param activity 親ActivityのContext
     */
    public static void showLaunchLimitDialog(final Activity activity) {
        // The exit button finishes the parent activity, and the config button opens this app's
        // details settings and then also finishes it. Both buttons clear permissionDialog.
        permissionDialog = new AlertDialog.Builder(activity)
                .setMessage("設定 > アプリの権限 から\n各権限を有効にしてください。")
                .setPositiveButton(R.string.perm_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        permissionDialog = null;
                    }
                })
                .setNegativeButton(R.string.perm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Gives the URI "package:<app package>", which the app-details settings
                        // screen uses to choose the app.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);

                        activity.finish();
                        permissionDialog = null;
                    }
                })
                .create();
        // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons can,
        // and both clear permissionDialog.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * 他のアプリの上に重ねて表示する権限の許可を求めるときの処理
     *
     * @param activity 親ActivityのContext
     */
    public static void showLaunchLimitDialogOverlay(final Activity activity) {
        // Same dialog shape as showLaunchLimitDialog, but the config button opens the
        // overlay-permission screen for a result and does not finish the parent, which stays alive
        // to receive that result.
        permissionDialog = new AlertDialog.Builder(activity)
                .setMessage("OS 10 より必要になった権限の許可を設定します\n※許可しないとアプリをプレイできません")
                .setPositiveButton(R.string.perm_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        permissionDialog = null;
                    }
                })
                .setNegativeButton(R.string.perm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        // Uses the application class's request code so the parent's
                        // onActivityResult can tell this return apart.
                        activity.startActivityForResult(intent, MainichiComApplication.REQ_CODE_RET_REQUEST_MANAGE_OVERLAY);
                        permissionDialog = null;
                    }
                })
                .create();
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    public static boolean isAllowedPermissionOverlay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // canDrawOverlays exists from API 23, which the earlier version check guarantees.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Declared native, so its body lives in a loaded native library and not in Java.
     */
    public static native void onPermissionGranted();
}
