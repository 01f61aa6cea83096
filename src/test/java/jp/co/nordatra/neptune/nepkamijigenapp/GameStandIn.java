/*
 * Records, as text, each callback the app makes into game-side methods, and answers the game-side
 * getters from static fields. Each shadow method either returns debugMode, userId,
 * downloadVersions or a fixed string, or hands its name and arguments to tell. tell appends to
 * told and wakes waiters, and tests then poll told with await by prefix. All state is static and
 * is shared by every test and thread. reset clears told, downloadVersions and debugMode, and the
 * tests also clear told between their steps.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game stand-in: the C++ side of the game is not rebuilt here, so these shadows of the
 * project's {@code native} methods record what the game is told and answer its flags and values.
 */
public final class GameStandIn {
    /** Every call the game received, as "name arg1 arg2 ...", in order. */
    public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    /** The data versions the game holds, by file name (AppNativeDownloadAndroid). */
    public static final Map<String, Integer> downloadVersions = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * One switch for every debug-flag getter below; it also flips the push production flag to 0
     * when true and 1 when false.
     */
    public static boolean debugMode = false;
    /**
     * Returned by ShadowAppNativeFIRAndroid.GetUserID; reset leaves it as set.
     */
    public static String userId = "user0001";

    public static void reset() {
        told.clear();
        downloadVersions.clear();
        debugMode = false;
    }

    /**
     * Arguments are joined with spaces, and arrays are printed element by element;
     * tell("onVoiceStop", 3, 1) records "onVoiceStop 3 1", and a progress of 0.5f reads
     * "onDownloadProgressCallback 0.5". The add goes through the synchronized list, while
     * notifyAll needs told's own monitor, which is why it has its own block.
     */
    static void tell(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object arg : args) {
            sb.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        told.add(sb.toString());
        synchronized (told) {
            told.notifyAll();
        }
    }

    /** Waits up to timeoutMillis for a call whose text starts with prefix; returns it or null. */
    public static String await(String prefix, long timeoutMillis) throws InterruptedException {
        // Counted in waits, as the sandbox's clock stands still.
        synchronized (told) {
            // Scanning inside synchronized(told) holds the same lock the synchronized list uses,
            // so no add lands mid-scan, and told.wait releases that lock. Each pass checks from
            // the oldest call, so an earlier match is returned even when newer calls exist. Each
            // wake adds 20, even an early one: a timeout of 1000 allows up to 50 waits and 51
            // scans, and 0 makes a single scan.
            for (long waited = 0; ; waited += 20) {
                for (String call : told) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
                if (waited >= timeoutMillis) {
                    return null;
                }
                told.wait(20);
            }
        }
    }

    @Implements(AppNativeAndroid.class)
    public static class ShadowAppNativeAndroid extends ShadowActivity {
        /**
         * Every flag getter follows debugMode, and each callback is recorded under its own name
         * with its arguments in order.
         */
        @Implementation protected static boolean GetAppDefineDebugModeFlag() { return debugMode; }
        @Implementation protected static boolean GetAppDefineAnalyticsDebugModeFlag() { return debugMode; }
        @Implementation protected static boolean GetAppDefinePurchaseDebugModeFlag() { return debugMode; }
        @Implementation protected static int GetAppDefinePushNotificationProductionFlag() { return debugMode ? 0 : 1; }
        @Implementation protected static void onAlarmCallback(int no, String msg, boolean isSnooze) { tell("onAlarmCallback", no, msg, isSnooze); }
        @Implementation protected static void onReceiveResumeAlarmCallback() { tell("onReceiveResumeAlarmCallback"); }
        @Implementation protected static void onVoiceStop(int pno, int mode) { tell("onVoiceStop", pno, mode); }
        @Implementation protected static void onAccel(int mode) { tell("onAccel", mode); }
        @Implementation protected static void onDialogFinish(int result) { tell("onDialogFinish", result); }
        @Implementation protected static void onScheduleStartupFinish(boolean zero) { tell("onScheduleStartupFinish", zero); }
        @Implementation protected static void onScheduleEdit(int result) { tell("onScheduleEdit", result); }
    }

    @Implements(PermissionActivity.class)
    public static class ShadowPermissionActivity extends ShadowActivity {
        @Implementation protected static void onPermissionGranted() { tell("onPermissionGranted"); }
    }

    @Implements(AppNativePurchaseAndroid.class)
    public static class ShadowAppNativePurchaseAndroid extends ShadowActivity {
        @Implementation protected static void onPurchaseInitCallback(int result) { tell("onPurchaseInitCallback", result); }
        @Implementation protected static void onGetInfoEndCallback(int result) { tell("onGetInfoEndCallback", result); }
        @Implementation protected static void onConsumePurchaseEndCallback(int result) { tell("onConsumePurchaseEndCallback", result); }
        @Implementation protected static void onRestoreEndCallback(int result) { tell("onRestoreEndCallback", result); }
        @Implementation protected static void onPurchaseEndCallback(int result, String productID, long purchaseTime, long purchaseMode) { tell("onPurchaseEndCallback", result, productID, purchaseTime, purchaseMode); }
        /**
         * Records every argument except costealtime, giving "onGetSubsValidTimeEndCallback result
         * jsonData localID isSubsFinish".
         */
        @Implementation protected static void onGetSubsValidTimeEndCallback(int result, String jsonData, long costealtime, int localID, boolean isSubsFinish) { tell("onGetSubsValidTimeEndCallback", result, jsonData, localID, isSubsFinish); }
    }

    @Implements(AppNativeFIRAndroid.class)
    public static class ShadowAppNativeFIRAndroid {
        @Implementation protected static String GetUserID() { return userId; }
        @Implementation protected static boolean GetAppDefineFIRAnalyticsDebugModeFlag() { return debugMode; }
    }

    @Implements(AppNativeGAAndroid.class)
    public static class ShadowAppNativeGAAndroid extends ShadowActivity {
        /**
         * Fixed answers: the base chara name is "chara01", and a purchase action name gets the
         * prefix "purchase_", so "gem" gives "purchase_gem".
         */
        @Implementation protected static String GetNowBaseCharaName() { return "chara01"; }
        @Implementation protected static String GetPurchaseActionName(String purchaseName) { return "purchase_" + purchaseName; }
    }

    @Implements(AppNativeTwitterAndroid.class)
    public static class ShadowAppNativeTwitterAndroid extends ShadowActivity {
        @Implementation protected static void AndroidNativeOnTwitterLogin() { tell("AndroidNativeOnTwitterLogin"); }
        @Implementation protected static void AndroidNativeOnTwitterLoginFailed() { tell("AndroidNativeOnTwitterLoginFailed"); }
        @Implementation protected static void AndroidNativeOnTwitterTweet() { tell("AndroidNativeOnTwitterTweet"); }
        @Implementation protected static void AndroidNativeOnTwitterTweetFailed(int errorCode) { tell("AndroidNativeOnTwitterTweetFailed", errorCode); }
        /**
         * Records count and rawCount before the array, unlike the parameter order; the array
         * prints as [first, second, ...].
         */
        @Implementation protected static void AndroidNativeOnTwitterTimeline(String[] pArray, int count, int rawCount) { tell("AndroidNativeOnTwitterTimeline", count, rawCount, pArray); }
        @Implementation protected static void AndroidNativeOnTwitterTimelineFailed(int errorCode) { tell("AndroidNativeOnTwitterTimelineFailed", errorCode); }
    }

    @Implements(AppNativeNTPAndroid.class)
    public static class ShadowAppNativeNTPAndroid extends ShadowActivity {
        @Implementation protected static void onGetNTPTimeCallback(int result, long ntpTime, int sec, int tagId) { tell("onGetNTPTimeCallback", result, ntpTime, sec, tagId); }
    }

    @Implements(AppNativeDownloadAndroid.class)
    public static class ShadowAppNativeDownloadAndroid {
        /**
         * A name never set reads as version 0.
         */
        @Implementation protected static int getDownloadDataVersion(String fileName) {
            Integer v = downloadVersions.get(fileName);
            return v == null ? 0 : v;
        }
        /**
         * Stores the version under whatever name the downloader passes (the download test expects
         * b.bin for res/b.bin), records the call and returns true every time.
         */
        @Implementation protected static boolean setDownloadDataVersion(String fileName, int version) {
            downloadVersions.put(fileName, version);
            tell("setDownloadDataVersion", fileName, version);
            return true;
        }
        /**
         * The download callbacks below are only recorded; DownloadTest awaits them by these names,
         * such as "onDownloadStateCallback 2".
         */
        @Implementation protected static void onGetFileListEndCallback(int errorCode) { tell("onGetFileListEndCallback", errorCode); }
        @Implementation protected static void onDownloadStateCallback(int state) { tell("onDownloadStateCallback", state); }
        @Implementation protected static void onDownloadProgressCallback(float progress) { tell("onDownloadProgressCallback", progress); }
        @Implementation protected static void onDownloadCancelCallback() { tell("onDownloadCancelCallback"); }
        @Implementation protected static void onDownloadSuccessCallback() { tell("onDownloadSuccessCallback"); }
    }

    private GameStandIn() {
    }
}
