/*
 * Alert dialog whose Builder packs every setting into the fragment's argument Bundle, so the
 * settings survive recreation. show() attaches the dialog either to a parent fragment (request
 * code via setTargetFragment) or to an activity (request code stored in the arguments). On attach,
 * the fragment finds its Callback in the parent fragment or else the activity. Item or button
 * clicks and cancellation are reported to that Callback with the request code and the optional
 * params Bundle.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public final class MyDialogFragment extends DialogFragment {

    public static class Builder {
        final AppCompatActivity mActivity;
        final Fragment mParentFragment;

        String mTitle, mMessage, mPositiveLabel, mNegativeLabel, mTag;
        String[] mItems;
        /**
         * Stays -1 when requestCode is never called.
         */
        int mRequestCode = -1;
        Bundle mParams;
        boolean mCancelable;

        /**
         * The intersection bound makes the compiler reject hosts that do not implement Callback,
         * which onAttach relies on.
         */
        public <A extends AppCompatActivity & Callback> Builder(@NonNull A activity) {
            super();
            mTag = "default";
            mCancelable = true;
            mActivity = activity;
            mParentFragment = null;
        }

        public <F extends Fragment & Callback> Builder(@NonNull F parentFragment) {
            super();
            mTag = "default";
            mCancelable = true;
            mParentFragment = parentFragment;
            mActivity = null;
        }

        public Builder title(@NonNull String title) {
            mTitle = title;
            return this;
        }

        public Builder title(@StringRes int titleRes) {
            // Resolving a resource ID needs the host. For a parent fragment this requires it to be
            // attached, so that getActivity is non-null.
            return title(getContext().getString(titleRes));
        }

        public Builder message(@NonNull String message) {
            mMessage = message;
            return this;
        }

        public Builder message(@StringRes int messageRes) {
            return message(getContext().getString(messageRes));
        }

        public Builder items(@NonNull String... items) {
            mItems = items;
            return this;
        }

        public Builder positive(@NonNull String positiveLabel) {
            mPositiveLabel = positiveLabel;
            return this;
        }

        public Builder positive(@StringRes int positiveLabelRes) {
            return positive(getContext().getString(positiveLabelRes));
        }

        public Builder negative(@NonNull String negativeLabel) {
            mNegativeLabel = negativeLabel;
            return this;
        }

        public Builder negative(@StringRes int negativeLabelRes) {
            return negative(getContext().getString(negativeLabelRes));
        }

        public Builder requestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder params(Bundle params) {
            // Copies the Bundle, so later changes to the caller's Bundle do not reach the dialog.
            mParams = new Bundle(params);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public void show() {
            final Bundle args = new Bundle();
            args.putString("title", mTitle);
            args.putString("message", mMessage);
            args.putStringArray("items", mItems);
            args.putString("positive_label", mPositiveLabel);
            args.putString("negative_label", mNegativeLabel);
            args.putBoolean("cancelable", mCancelable);
            if (mParams != null)
                args.putBundle("params", mParams);

            final MyDialogFragment dialog = new MyDialogFragment();
            // The request code travels one of two ways, through the target fragment or through the
            // "request_code" argument. getRequestCode checks which one is present.
            if (mParentFragment != null)
                dialog.setTargetFragment(mParentFragment, mRequestCode);
            else
                args.putInt("request_code", mRequestCode);
            dialog.setArguments(args);
            if (mParentFragment != null)
                dialog.show(mParentFragment.getChildFragmentManager(), mTag);
            else
                dialog.show(mActivity.getSupportFragmentManager(), mTag);
        }

        private Context getContext() {
            return ((mActivity != null) ? mActivity : mParentFragment.getActivity()).getApplicationContext();
        }
    }

    public interface Callback {
        void onMyDialogSucceeded(int requestCode, int which, Bundle params);
        void onMyDialogCancelled(int requestCode, Bundle params);
    }

    private Callback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A parent fragment takes precedence and is cast without a check. Only the activity branch
        // verifies Callback and throws IllegalStateException when it is missing.
        Object object = getParentFragment();
        if (object == null) {
            object = getActivity();
            if (object == null || !(object instanceof Callback))
                throw new IllegalStateException();
        }
        mCallback = (Callback) object;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached dialog does not keep a reference to its host.
        mCallback = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ClickListner listener = new ClickListner(this);

        final String title, message, positiveLabel, negativeLabel;
        final String[] items;
        title = getArguments().getString("title");
        message = getArguments().getString("message");
        items = getArguments().getStringArray("items");
        positiveLabel = getArguments().getString("positive_label");
        negativeLabel = getArguments().getString("negative_label");
        // Cancelable defaults to true through the Builder. When it is false, back presses and
        // outside touches do not reach onCancel.
        setCancelable(getArguments().getBoolean("cancelable"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher);

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);
        if (items != null && items.length > 0)
            builder.setItems(items, listener);
        // One listener serves the list items and both buttons. which is the item index, or
        // DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        if (!TextUtils.isEmpty(positiveLabel))
            builder.setPositiveButton(positiveLabel, listener);
        if (!TextUtils.isEmpty(negativeLabel))
            builder.setNegativeButton(negativeLabel, listener);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when a cancelable dialog is backed out or touched outside. params is null if the
        // Builder never set any.
        mCallback.onMyDialogCancelled(getRequestCode(), getArguments().getBundle("params"));
    }

    private int getRequestCode() {
        final int code;
        // The "request_code" argument exists only in the activity case. Otherwise the code comes
        // from setTargetFragment.
        if (getArguments().containsKey("request_code"))
            code = getArguments().getInt("request_code");
        else
            code = getTargetRequestCode();
        return code;
    }

    /**
     * Although it extends Activity, it is only used as a click listener that holds the dialog. The
     * no-argument constructor leaves _parent null.
     */
    public static class ClickListner extends Activity implements DialogInterface.OnClickListener {

        private MyDialogFragment _parent;

        public ClickListner()
        {
            _parent = null;
        }

        public ClickListner(MyDialogFragment parent)
        {
            _parent = parent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses the dialog before notifying the host, then passes the same request code
            // and params that onCancel would pass.
            _parent.dismiss();
            _parent.mCallback.onMyDialogSucceeded(_parent.getRequestCode(), which, _parent.getArguments().getBundle("params"));
        }
    }
}
