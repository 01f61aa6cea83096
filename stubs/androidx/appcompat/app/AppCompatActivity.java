// Stand-in for androidx appcompat's AppCompatActivity (an AAR that Maven cannot put on the class
// path): a framework Activity whose support fragment manager hands on to the framework's own.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
