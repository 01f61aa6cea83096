/*
 * Decides whether the app may start by checking the device for two named packages through
 * PackageManager. A constant flag can switch the whole check off.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class BootChecker {
    private static final boolean enabled = true;

    /**
     * Returns false as soon as either package is installed, and true when neither is found or the
     * flag is off.
     */
    public static boolean pass(@NonNull Context context) {
        if (!enabled) {
            return true;
        }

        PackageManager packageManager = context.getPackageManager();
        if (!isPackageMissing(packageManager, "com.android.vending.billing.InAppBillingService.LOCK")) {
            return false;
        }

        if (!isPackageMissing(packageManager, "cc.madkite.freedom")) {
            return false;
        }

        return true;
    }

    // True when the su command cannot be executed
    private static boolean isRootCommandMissing() {
        try {
            Runtime.getRuntime().exec("su").destroy();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Treats only NameNotFoundException as absence; finding any application info for the name
     * counts as installed.
     */
    private static boolean isPackageMissing(PackageManager pm, String packageName) {
        try {
            pm.getApplicationInfo(packageName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    private BootChecker() {
    }
}
