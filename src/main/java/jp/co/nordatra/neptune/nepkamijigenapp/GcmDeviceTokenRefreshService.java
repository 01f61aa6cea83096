/*
 * Handles an instance ID token refresh by clearing the stored token and starting
 * GcmRegisterService, which fetches the new token and registers it.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class GcmDeviceTokenRefreshService extends InstanceIDListenerService
{
	private static final String TAG = GcmDeviceTokenRefreshService.class.getSimpleName();

	@Override
	public void onTokenRefresh()
	{
		Logger.v(TAG, "onTokenRefresh");

		// Clear the saved token and re-register it in the background
		GcmRegister.saveDeviceToken(getApplicationContext(), null);
		// With the saved token now null, the service cannot treat the new token as already
		// registered, so it sends it to the server.
		Intent intent = new Intent(this, GcmRegisterService.class);
		startService(intent);
	}

}
