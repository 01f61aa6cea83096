// Stand-in for Play services' ProviderInstaller (an AAR): the JVM's own security provider is
// current here, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    }
}
