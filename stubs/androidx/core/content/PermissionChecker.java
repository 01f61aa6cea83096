// Stand-in for androidx core's PermissionChecker (an AAR): hands on to Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public final class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    private PermissionChecker() {
    }
}
