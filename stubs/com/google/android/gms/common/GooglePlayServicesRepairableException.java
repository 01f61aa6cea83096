// Stand-in for Play services' common API (an AAR).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
