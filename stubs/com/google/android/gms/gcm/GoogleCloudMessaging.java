// Stand-in for Play services' GCM API (an AAR): the scope name for a GCM token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
