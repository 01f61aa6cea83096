/*
 * On IntentService's worker thread, compares the token last accepted by the server with the
 * current one from InstanceID, and registers only when they differ or none is stored.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.IntentService;
import android.content.Intent;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class GcmRegisterService extends IntentService
{
	private static final String TAG = GcmRegisterService.class.getSimpleName();

	// コンストラクター
	public GcmRegisterService()
	{
		super("GcmRegisterService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Logger.v(TAG, "onHandleIntent");

		String savedDeviceToken = GcmRegister.loadDeviceToken(this);
		String deviceToken = GcmRegister.getDeviceToken(this);
		Logger.v(TAG, "savedDeviceToken[ " + savedDeviceToken + " ] - deviceToken[ " + deviceToken + " ]");

		// A failed fetch leaves the stored token as it was, so a later run tries again.
		if (deviceToken == null)
		{
			Logger.v(TAG, "error: failed to get device token");
		}
		else if (savedDeviceToken != null && !savedDeviceToken.isEmpty() && deviceToken.equals(savedDeviceToken))
		{
			Logger.v(TAG, String.format("GCM already registered deviceToken: %s", deviceToken));
		}
		else
		{
			Logger.v(TAG, String.format("GCM not registered deviceToken: %s", deviceToken));

			// クリアしてから登録
			GcmRegister.saveDeviceToken(this, null);
			// A blocking call is allowed here because onHandleIntent runs on a worker thread, not
			// the main thread.
			GcmRegister.registerDeviceTokenSync(this, deviceToken);
		}
	}

}
