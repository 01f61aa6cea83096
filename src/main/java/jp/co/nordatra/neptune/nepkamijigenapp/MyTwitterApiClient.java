/*
 * Twitter API client built from a user or an app session that adds MyStatusesService, built by
 * getService from its interface on this client's authenticated setup.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

class MyTwitterApiClient extends TwitterApiClient
{
	private static final String TAG = MyTwitterApiClient.class.getSimpleName();

	// ----------------------------------------------------------------------------------------------
	public MyTwitterApiClient(TwitterSession session)
	{
		super(session);
	}

	public MyTwitterApiClient(AppSession session)
	{
		super(session);
	}

	public MyStatusesService getMyStatusesService()
	{
		return getService(MyStatusesService.class);
	}
}
