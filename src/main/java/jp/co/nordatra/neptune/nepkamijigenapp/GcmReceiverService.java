/*
 * Turns each incoming GCM message into a notification that opens AppActivity when tapped; the
 * other callbacks only log.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class GcmReceiverService extends GcmListenerService
{
	private static final String TAG = GcmReceiverService.class.getSimpleName();

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Logger.v(TAG, "onMessageReceived( " + from + ", " + data + " )");

		String message = null;
		// Text comes from "message", else from "default"; getString yields null when the key is
		// missing, and the notification then has no body text.
		if (data.containsKey("message"))
			message = data.getString("message");
		else
			message = data.getString("default");

		// notification
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, AppActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

		int defaultIconID = R.mipmap.ic_launcher;

		// The channel ID comes from a resource, and on Android 8 and later a notification posted
		// to a channel that does not exist is not shown. Auto-cancel removes it once tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
				.setSmallIcon(defaultIconID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pi)
				.setAutoCancel(true);
		// The fixed ID R.string.app_name makes each new message replace the previous notification
		// instead of stacking a new one.
		manager.notify(R.string.app_name, builder.build());
	}

	@Override
	public void onDeletedMessages()
	{
		Logger.v(TAG, "onDeletedMessages");
	}

	@Override
	public void onMessageSent(String msgID)
	{
		Logger.v(TAG, String.format("onMessageSent( %s )", msgID));
	}

	@Override
	public void onSendError(String msgID, String error)
	{
		Logger.v(TAG, String.format("onSendError( %s ): %s", msgID, error));
	}
}
