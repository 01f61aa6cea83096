// Stand-in for androidx fragment's DialogFragment (an AAR): the framework's android.app.DialogFragment,
// shown through the wrapped framework FragmentManager.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.mFrameworkManager, tag);
    }
}
