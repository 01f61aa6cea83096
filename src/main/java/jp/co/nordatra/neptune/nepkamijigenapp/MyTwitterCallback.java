/*
 * Adapts Retrofit callbacks to the Twitter SDK style: a body and response become a Result, and a
 * RetrofitError becomes a TwitterApiException.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

abstract class MyTwitterCallback<T> implements Callback<T>
{
	/**
	 * Final, so subclasses implement only the two abstract overloads and always get the converted
	 * types.
	 */
	@Override
	public final void success(T u, Response response)
	{
		success(new Result<>(u, response));
	}

	@Override
	public final void failure(RetrofitError error)
	{
		failure(TwitterApiException.convert(error));
	}

	public abstract void success(Result<T> result);
	public abstract void failure(TwitterApiException e);
}
