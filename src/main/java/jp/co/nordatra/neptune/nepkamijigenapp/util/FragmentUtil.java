/*
 * Lets an AlertDialog.Builder be shown as a DialogFragment through a FragmentManager; show stores
 * the builder before the fragment is added, and onCreateDialog later builds the dialog from it.
 */
package jp.co.nordatra.neptune.nepkamijigenapp.util;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtil {
    private static final String TAG = "FragmentUtil";
    public static class Dialog extends DialogFragment{
        private android.app.AlertDialog.Builder _builder;
        /**
         * The system recreates fragments through this no-argument constructor, which leaves the
         * builder null.
         */
        public Dialog(){
            super();
            _builder = null;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rebuilt by the system after its activity was recreated, it has no builder: it
            // closes instead of showing a dialog.
            if (_builder == null) {
                setShowsDialog(false);
                dismiss();
            }
        }
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only reached with a builder set by show, since onCreate turns dialog display off
            // otherwise.
            return _builder.create();
        }
        public void show(FragmentManager manager, String tag, AlertDialog.Builder builder){
            _builder = builder;
            super.show(manager, tag);
        }
    }
}
