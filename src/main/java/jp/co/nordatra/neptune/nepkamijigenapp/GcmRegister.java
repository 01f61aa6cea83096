/*
 * Manages the GCM device token: it fetches the token from InstanceID, registers it with a server
 * by an HTTP GET, and keeps it in private shared preferences only after a 200 reply. A stored
 * value thus means the server accepted that token, and every failure stores null so a later run
 * registers again. GcmRegisterService compares loadDeviceToken with getDeviceToken and calls
 * registerDeviceTokenSync. The sync path does network I/O and blocks, so it must run off the main
 * thread; a Thread subclass does the same work asynchronously.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

// GCM Registration and Push Notification
public class GcmRegister
{
	private static final String TAG = GcmRegister.class.getSimpleName();

    // configuration
	private static final String GCM_PREF_NAME = "GCMRegister";
	/**
	 * Preference key holding the last token the server accepted.
	 */
	private static final String GCM_KEY_NAME_DEVICE_TOKEN = "DeviceToken";
    /**
     * Passed to InstanceID as the authorized entity when a token is requested.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String REGISTER_DEVICE_TOKEN_URL = "https://push-register.example/neptune/";
	/**
	 * 30 * 1000 = 30000 ms, applied separately to connecting and to reading, so one attempt can
	 * take about 60 s.
	 */
	private static final int REGISTER_TIMEOUT_MILLI_SEC = 30 * 1000;

    // ----------------------------------------------------------------------------------------
    public static String loadDeviceToken(Context context)
    {
        Logger.v(TAG, "loadDeviceToken");
        String deviceToken = null;
        SharedPreferences prefs = context.getSharedPreferences(GCM_PREF_NAME, Context.MODE_PRIVATE);
        // Gives null if nothing was saved or if null was saved last, since putString with null
        // removes the key.
        deviceToken = prefs.getString(GCM_KEY_NAME_DEVICE_TOKEN, null);
        Logger.v(TAG, " deviceToken: " + deviceToken);
        return deviceToken;
    }

    // ----------------------------------------------------------------------------------------
    public static void saveDeviceToken(Context context, String deviceToken)
    {
        Logger.v(TAG, String.format("saveDeviceToken( %s )", deviceToken));
		SharedPreferences prefs = context.getSharedPreferences(GCM_PREF_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // load right after this in the same process sees the new value.
        prefs.edit().putString(GCM_KEY_NAME_DEVICE_TOKEN, deviceToken).apply();
    }

    // ----------------------------------------------------------------------------------------
    public static String getDeviceToken(Context context)
    {
        Logger.v(TAG, "getDeviceToken( Context context )");
        return getDeviceToken(context, GCM_SENDER_ID);
    }

    /**
     * getToken blocks on the network; any exception is logged and turns into a null return, which
     * callers read as a failed fetch.
     */
    private static String getDeviceToken(Context context, String senderId)
    {
        Logger.v(TAG, String.format("getDeviceToken( Context context, %s )", senderId));
        String deviceToken = null;
        try
        {
            InstanceID instanceID = InstanceID.getInstance(context);
            String authorizedEntity = senderId;
            String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
            deviceToken = instanceID.getToken(authorizedEntity, scope, null);
        }
        catch (Exception e)
        {
            Logger.e(TAG, "error: Exception");
            e.printStackTrace();
        }
        Logger.v(TAG, " deviceToken: " + deviceToken);
        return deviceToken;
    }

	// ----------------------------------------------------------------------------------------
	public static void registerDeviceTokenSync(Context context, String deviceToken)
	{
		Logger.v(TAG, String.format("registerDeviceTokenSync( %s )", deviceToken));

		// The production flag travels as the gcm query parameter, next to the token as id.
		int pushNotificationProductionFlag = AppNativeAndroid.GetAppDefinePushNotificationProductionFlag();
		String url = REGISTER_DEVICE_TOKEN_URL + "?id=" + deviceToken + "&gcm=" + pushNotificationProductionFlag;
		Logger.v(TAG, String.format(" url: %s", url));

		HttpURLConnection urlConnection = null;
		try
		{
			// contact
			URL url2 = new URL(url);
			urlConnection = (HttpURLConnection) url2.openConnection();
			urlConnection.setConnectTimeout(REGISTER_TIMEOUT_MILLI_SEC);
			urlConnection.setReadTimeout(REGISTER_TIMEOUT_MILLI_SEC);

			// 結果取得
			int status = urlConnection.getResponseCode();
			// Only 200 counts as success; any other code, including other 2xx codes, stores null.
			if (status == HttpURLConnection.HTTP_OK)
			{
				saveDeviceToken(context, deviceToken);
			}
			else
			{
				saveDeviceToken(context, null); // 例外が発生する場合はここを通らない
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, "error: Exception");
			e.printStackTrace();
			// Failures to connect or read also clear the token, so the next check registers again.
			saveDeviceToken(context, null);
		}
		finally
		{
			if (urlConnection != null)
			{
				// Runs on every path, including exceptions.
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Performs the same registration as registerDeviceTokenSync on its own thread, keeping the
	 * connection in a field so closeConnection can disconnect it and drop the reference.
	 */
	private static class RegisterDeviceTokenThread extends Thread
	{
		private Context _context;
		private String _deviceToken;
		private HttpURLConnection _urlConnection;

		public RegisterDeviceTokenThread(Context context, String deviceToken)
		{
			_context = context;
			_deviceToken = deviceToken;
		}

		private void closeConnection()
		{
			Logger.v(TAG, "closeConnection");
			if (_urlConnection != null)
			{
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}

		@Override
		public void run()
		{
			Logger.v(TAG, "RegisterDeviceTokenThread.run");

			int pushNotificationProductionFlag = AppNativeAndroid.GetAppDefinePushNotificationProductionFlag();
			String url = REGISTER_DEVICE_TOKEN_URL + "?id=" + _deviceToken + "&gcm=" + pushNotificationProductionFlag;
			Logger.v(TAG, String.format(" url: %s", url));

			try
			{
				// contact
				URL url2 = new URL(url);
				_urlConnection = (HttpURLConnection) url2.openConnection();
				_urlConnection.setConnectTimeout(REGISTER_TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(REGISTER_TIMEOUT_MILLI_SEC);

				// 結果取得
				int status = _urlConnection.getResponseCode();

				// Same rule as the sync path: the token is stored only on 200.
				if (status == HttpURLConnection.HTTP_OK)
				{
					Logger.v(TAG, String.format(" register token status: %d", status));
					saveDeviceToken(_context, _deviceToken);
				}
				else
				{
					Logger.v(TAG, String.format(" register token error: %d", status));
					saveDeviceToken(_context, null); // 例外が発生する場合はここを通らない
				}
			}
			catch (Exception e)
			{
				Logger.e(TAG, "error: Exception");
				e.printStackTrace();
				saveDeviceToken(_context, null);
			}
			finally
			{
				// Disconnects whether the request succeeded, failed, or threw.
				closeConnection();
			}
		}
	}

	/**
	 * Returns as soon as the thread starts; the outcome shows up only later in the stored token.
	 */
	private static void registerDeviceTokenAsync(Context context, String deviceToken)
	{
		Logger.v(TAG, String.format("registerDeviceTokenAsync( %s )", deviceToken));

		RegisterDeviceTokenThread registerThread = new RegisterDeviceTokenThread(context, deviceToken);
		registerThread.start();
	}
}
