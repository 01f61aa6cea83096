// Stand-in for androidx multidex (an AAR): on this host all classes are on one class path, so
// there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }

    private MultiDex() {
    }
}
