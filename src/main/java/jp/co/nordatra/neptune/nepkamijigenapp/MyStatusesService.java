/*
 * Retrofit interface declaring three Twitter v1.1 status calls: read a user's timeline, retweet,
 * and post an update, each delivering its result asynchronously to a MyTwitterCallback. Every path
 * fixes extended tweet mode and card options in its query string. Retrofit leaves out any
 * parameter passed as null, so callers pass null for options they do not use.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

interface MyStatusesService
{
	/**
	 * Paging uses since_id and max_id; count limits how many tweets come back.
	 */
	@GET("/1.1/statuses/user_timeline.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
	void userTimeline(
			@Query("user_id") Long userId,
			@Query("screen_name") String screenName,
			@Query("count") Integer count,
			@Query("since_id") Long sinceId,
			@Query("max_id") Long maxId,
			@Query("trim_user") Boolean trimUser,
			@Query("exclude_replies") Boolean excludeReplies,
			@Query("contributor_details") Boolean contributorDetails,
			@Query("include_rts") Boolean includeRetweets,
			MyTwitterCallback<List<Tweet>> cb);

	/**
	 * The tweet ID goes into the path; trim_user is sent in a form-encoded body.
	 */
	@FormUrlEncoded
	@POST("/1.1/statuses/retweet/{id}.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
	void retweet(
			@Path("id") Long id,
			@Field("trim_user") Boolean trimUser,
			MyTwitterCallback<Tweet> cb);

	/**
	 * All fields go into a form-encoded body; latitude and longitude are sent under the names lat
	 * and long.
	 */
	@FormUrlEncoded
	@POST("/1.1/statuses/update.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
	void update(
			@Field("status") String status,
			@Field("in_reply_to_status_id") Long inReplyToStatusId,
			@Field("possibly_sensitive") Boolean possiblySensitive,
			@Field("lat") Double latitude,
			@Field("long") Double longitude,
			@Field("place_id") String placeId,
			@Field("display_coordinates") Boolean displayCoordinates,
			@Field("trim_user") Boolean trimUser,
			@Field("media_ids") String mediaIds,
			MyTwitterCallback<Tweet> cb);
}
