// Stand-in for androidx fragment's FragmentManager (an AAR): wraps the framework's FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager mFrameworkManager;

    public FragmentManager(android.app.FragmentManager frameworkManager) {
        mFrameworkManager = frameworkManager;
    }
}
