// Stand-in for Play services' tasks API (an AAR): listener for a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
