// Stand-in for Play services' tasks API (an AAR): listener for a task's failure.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
