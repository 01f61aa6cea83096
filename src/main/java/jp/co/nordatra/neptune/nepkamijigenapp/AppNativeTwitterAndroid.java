/*
 * Bridges native game code to Twitter through Firebase Authentication and an HTTP proxy API, with
 * every entry point static so native code can call it without an instance. Sign-in stores the
 * returned credential in a static field, and that field alone decides whether the user counts as
 * logged in. Tweet and retweet read the OAuth token and secret from it and send them with the
 * request. Each request runs asynchronously through MyConnector, and its outcome comes back to
 * native code through the matching pair of native success and failure callbacks. Timeline
 * responses are parsed into MyTweet objects and flattened into a string array for native code.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;
import jp.co.nordatra.neptune.nepkamijigenapp.util.MyConnector;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppNativeTwitterAndroid extends Cocos2dxActivity {
    private static final String TAG = AppNativeTwitterAndroid.class.getSimpleName();
    /**
     * Every request goes to a script under this base; the tweet and retweet scripts receive the
     * user's OAuth token and secret as query parameters.
     */
    private static final String API_BASE_URL = "https://api.example/neptune/twapi";

    private static Cocos2dxActivity _gMyActivity = null;
    private static OAuthProvider.Builder _provider = null;
    /**
     * Credential from the last successful sign-in. A non-null value is the only login state this
     * class keeps, and tweet and retweet cast it to OAuthCredential.
     */
    private static AuthCredential _nowCredential = null;

    /**
     * Implemented in native code; each public operation reports its asynchronous result through
     * one of these success and failure pairs.
     */
    public static native void AndroidNativeOnTwitterLogin();
    public static native void AndroidNativeOnTwitterLoginFailed();
    public static native void AndroidNativeOnTwitterTweet();
    public static native void AndroidNativeOnTwitterTweetFailed(int errorCode);
    /**
     * pArray holds count strings, eight per tweet, and rawCount is the number of tweets, so count
     * is eight times rawCount.
     */
    public static native void AndroidNativeOnTwitterTimeline(final String [] pArray, final int count, final int rawCount);
    public static native void AndroidNativeOnTwitterTimelineFailed(int errorCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        _gMyActivity = this;
    }

    /**
     * Returns false without starting anything, and without any later callback, when a credential
     * is already held. Otherwise it returns true at once, and the sign-in result arrives later
     * through AndroidNativeOnTwitterLogin or AndroidNativeOnTwitterLoginFailed.
     */
    public static boolean AndroidNativeLogin() {
        Logger.v(TAG, "AndroidNativeLogin");

        if (AndroidNativeIsLogin()) {
            return  false;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A non-null pending result means an earlier sign-in flow is still running, for example
        // after the activity was recreated. Its result is awaited instead of opening a second
        // flow.
        Task<AuthResult> onPendingListener = auth.getPendingAuthResult();
        if (onPendingListener != null) {
            onPendingListener
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            // User is signed in.
                            Logger.v(TAG, "twitter login success (pending)");
                            // The credential is stored before native code is notified, so
                            // AndroidNativeIsLogin already returns true when the callback reacts.
                            _nowCredential = authResult.getCredential();

                            AndroidNativeOnTwitterLogin();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle failure.
                            Logger.v(TAG, "twitter login failed (pending)");
                            e.printStackTrace();

                            AndroidNativeOnTwitterLoginFailed();
                        }
                    });
        }
        else {
            OAuthProvider.Builder provider = OAuthProvider.newBuilder("twitter.com");
            // Opens the provider's sign-in UI over MainActivity. The call returns immediately, and
            // the listeners run only when the user completes or abandons the flow.
            auth
                    .startActivityForSignInWithProvider(MainichiComApplication.MainActivity, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // User is signed in.
                                    Logger.v(TAG, "twitter login success");
                                    _nowCredential = authResult.getCredential();

                                    AndroidNativeOnTwitterLogin();
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Handle failure.
                                    Logger.v(TAG, "twitter login failed");
                                    e.printStackTrace();

                                    AndroidNativeOnTwitterLoginFailed();
                                }
                            });

            _provider = provider;
        }



        return  true;
    }

    @SuppressWarnings("deprecation")
    private static void clearCookies(Context context) {
        // From API 22 the asynchronous removeAllCookies followed by flush persists the deletion.
        // Older releases need CookieSyncManager started around the removal and synced afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Returns false when no credential is held. Otherwise it clears WebView cookies, signs out of
     * Firebase and drops the credential, so the next AndroidNativeLogin opens a new sign-in flow.
     */
    public static boolean AndroidNativeLogout() {
        Logger.v(TAG, "AndroidNativeLogout");

        if (!AndroidNativeIsLogin()) {
            return false;
        }

        clearCookies(MainichiComApplication.MainActivity_Context);

        FirebaseAuth.getInstance().signOut();

        _nowCredential = null;
        return true;
    }


    public static boolean AndroidNativeIsLogin() {
        if (_nowCredential == null) {
            return false;
        }

        return true;
    }


    /**
     * Holds the code and message of the first server-reported error; a code of 0 never reaches
     * this type.
     */
    private static class ErrorResponse {
        int code = 0;
        String message = "";

        ErrorResponse (int c, String m) {
            code = c;
            message = m;
        }
    }

    /**
     * Returns null unless the body has an "errors" key. When it does, the first entry supplies the
     * code, defaulting to 1 if absent, and the message. For example, {"errors":[{"message":"x"}]}
     * yields code 1 and message "x".
     */
    private static @Nullable
    ErrorResponse getErrorResponseFromJson(JSONObject jObject) {
        int errorCode = 0;
        String errorMessage = "";

        if (jObject.has("errors")) {
            // onFailure SERVER ERROR
            try {
                // Only the first entry is read. An empty array or a non-object entry throws here,
                // which falls through to code 1 with an empty message.
                JSONObject error = jObject.getJSONArray("errors").getJSONObject(0);
                errorCode = error.optInt("code", 1);
                errorMessage = error.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = 1;
            }
        }

        // An explicit code of 0 cannot be told apart from no error, so it also yields null.
        if (errorCode == 0) {
            return null;
        }
        else {
            return new ErrorResponse(errorCode, errorMessage);
        }
    }

    /**
     * Holds only the tweet fields the timeline forwards, and each field stays null when its JSON
     * key is absent. setTweet never fills retweetedStatus; parseTweetJson sets it.
     */
    private static class MyTweet {
        private static class MediaEntity {
            String mediaUrlHttps = null;
        }
        private static class TweetEntities {
            List<MediaEntity> media = null;
        }
        private static class User {
            String screenName = null;
            String idStr = null;
            String name = null;
            String profileImageUrl = null;
        }

        MyTweet retweetedStatus = null;
        User user = null;
        String text = null;
        String idStr = null;
        String createdAt = null;

        TweetEntities entities = null;
        /**
         * Parsed separately from entities; the timeline prefers its media list when both are
         * present.
         */
        TweetEntities extendedEtities = null;

        public void setTweet(JSONObject jObject) {
            if (jObject.has("user")) {
                try {
                    JSONObject userJson = jObject.getJSONObject("user");
                    User user = new User();
                    user.screenName = userJson.optString("screen_name", "");
                    user.idStr = userJson.optString("id_str", "");
                    user.name = userJson.optString("name", "");
                    user.profileImageUrl = userJson.optString("profile_image_url", "");
                    this.user = user;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (jObject.has("entities")) {
                try {
                    JSONObject entities = jObject.getJSONObject("entities");
                    this.entities = createEntities(entities);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (jObject.has("extended_entities")) {
                try {
                    JSONObject extendedEntities = jObject.getJSONObject("extended_entities");
                    this.extendedEtities = createEntities(extendedEntities);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // "text" wins when both keys exist. A tweet with neither key gets an empty string, not
            // null.
            String textJsonNameJa = "text";
            String textJsonNameEn = "full_text";
            String jsonText = "";
            if (jObject.has(textJsonNameJa)) {
                jsonText = jObject.optString(textJsonNameJa);
            }
            else if (jObject.has(textJsonNameEn)) {
                jsonText = jObject.optString(textJsonNameEn);
            }

            this.text = jsonText;

            this.idStr = jObject.optString("id_str", "");
            this.createdAt = jObject.optString("created_at", "");
        }

        /**
         * Always returns an object, but media stays null when the JSON has no "media" array.
         */
        private static TweetEntities createEntities(JSONObject entitiesJson) {
            TweetEntities entities = new TweetEntities();

            if (entitiesJson.has("media")) {
                try {
                    JSONArray jsonMedia = entitiesJson.getJSONArray("media");
                    entities.media = new ArrayList<>();

                    // If an element is not an object, the exception ends the loop and leaves the
                    // entries already added in the list.
                    for (int i = 0; i < jsonMedia.length(); ++i) {
                        JSONObject mediaJson = jsonMedia.getJSONObject(i);
                        MediaEntity mediaEntity = new MediaEntity();
                        mediaEntity.mediaUrlHttps = mediaJson.optString("media_url_https", "");

                        entities.media.add(mediaEntity);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return entities;
        }
    }

    /**
     * Builds one MyTweet per array element. Elements that throw JSONException are skipped, so the
     * result can be shorter than the array.
     */
    private static List<MyTweet> parseTweetJson(JSONArray array) {
        List<MyTweet> result = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject tweetJson = array.getJSONObject(i);
                MyTweet tweet = new MyTweet();

                // The retweeted original goes into its own MyTweet, while the outer object still
                // describes the retweet itself.
                if (tweetJson.has("retweeted_status")) {
                    tweet.retweetedStatus = new MyTweet();
                    tweet.retweetedStatus.setTweet(tweetJson.getJSONObject("retweeted_status"));
                }

                tweet.setTweet(tweetJson);
                result.add(tweet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The connector of the most recent request. Each new request overwrites it, and every listener
     * branch resets it to null once that request ends.
     */
    private static @Nullable
    MyConnector sCurrent = null;

    /**
     * Returns false when not logged in. Otherwise it starts a POST and returns true, and the
     * outcome comes later through the tweet callbacks.
     */
    public static boolean AndroidNativeTweet(String tweetText) {
        Logger.v(TAG, String.format(Locale.US, "AndroidNativeTweet( %s )", tweetText));

        if (!AndroidNativeIsLogin())
            return false;

        OAuthCredential oAuthCredential = (OAuthCredential) _nowCredential;

        final String URL = API_BASE_URL + "/twapi_post_tweet.php";
        // tweet
        String param = "";

        // Only the message is percent-encoded; the token, the secret and, in retweet, the id are
        // appended as given.
        param += String.format("%s=%s", "message", Uri.encode(tweetText));
        param += "&" + String.format("%s=%s", "access_token", oAuthCredential.getAccessToken());
        param += "&" + String.format("%s=%s", "access_token_secret", oAuthCredential.getSecret());

        String uri = URL + "?" + param;

        sCurrent = new MyConnector(new MyConnector.Listener() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject jObject = new JSONObject(body);
                    // A body that parses but carries an "errors" entry is a failure even though
                    // the HTTP request itself succeeded.
                    ErrorResponse error = getErrorResponseFromJson(jObject);
                    if (error == null) {
                        // onSuccess
                        Logger.v(TAG, "twitter tweet success");

                        AndroidNativeOnTwitterTweet();
                    }
                    else {
                        // onFailure
                        Logger.e(TAG, "twitter tweet failure");
                        Logger.e(TAG, String.format(Locale.US, " code: %d (%s)", error.code, error.message));

                        AndroidNativeOnTwitterTweetFailed(error.code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // -1 marks failures with no server code: unparsable bodies, transport errors
                    // and cancellation.
                    AndroidNativeOnTwitterTweetFailed(-1);
                }

                sCurrent = null;
            }

            @Override
            public void onFailure(String body) {
                AndroidNativeOnTwitterTweetFailed(-1);

                sCurrent = null;
            }

            @Override
            public void onCancelled() {
                AndroidNativeOnTwitterTweetFailed(-1);

                sCurrent = null;
            }
        });
        sCurrent.execute(uri, "POST");

        return true;
    }

    /**
     * Follows the same flow as AndroidNativeTweet, but sends the tweet id instead of a message.
     */
    public static boolean AndroidNativeRetweet(String retweetTweetId) {
        Logger.v(TAG, String.format(Locale.US, "AndroidNativeRetweet( %s )", retweetTweetId));

        if (!AndroidNativeIsLogin())
            return false;

        OAuthCredential oAuthCredential = (OAuthCredential) _nowCredential;

        final String URL = API_BASE_URL + "/twapi_post_retweet.php";
        // retweet
        String param = "";

        param += String.format("%s=%s", "id", retweetTweetId);
        param += "&" + String.format("%s=%s", "access_token", oAuthCredential.getAccessToken());
        param += "&" + String.format("%s=%s", "access_token_secret", oAuthCredential.getSecret());

        String uri = URL + "?" + param;

        sCurrent = new MyConnector(new MyConnector.Listener() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject jObject = new JSONObject(body);
                    ErrorResponse error = getErrorResponseFromJson(jObject);
                    if (error == null) {
                        // onSuccess
                        Logger.v(TAG, "twitter retweet success");

                        // Retweets share the tweet callbacks, so native code cannot tell the two
                        // operations apart from the callback alone.
                        AndroidNativeOnTwitterTweet();
                    }
                    else {
                        // onFailure
                        Logger.e(TAG, "twitter retweet failure");
                        Logger.e(TAG, String.format(Locale.US, " code: %d (%s)", error.code, error.message));

                        AndroidNativeOnTwitterTweetFailed(error.code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    AndroidNativeOnTwitterTweetFailed(-1);
                }

                sCurrent = null;
            }

            @Override
            public void onFailure(String body) {
                AndroidNativeOnTwitterTweetFailed(-1);

                sCurrent = null;
            }

            @Override
            public void onCancelled() {
                AndroidNativeOnTwitterTweetFailed(-1);

                sCurrent = null;
            }
        });
        sCurrent.execute(uri, "POST");

        return true;
    }

    /**
     * Needs no login: it sends only the user id and the requested count in a GET. Its results come
     * back through the timeline callbacks.
     */
    public static void AndroidNativeGetTimeline(final String nTwitterCode, int nNumResult) {
        Logger.v(TAG, "AndroidNativeGetTimeline");

        final String URL = API_BASE_URL + "/twapi_get_timeline.php";

        // timeline
        String param = "";

        param += String.format("%s=%s", "user_id", nTwitterCode);
        param += "&" + String.format(Locale.US, "%s=%d", "count", nNumResult);

        String uri = URL + "?" + param;

        sCurrent = new MyConnector(new MyConnector.Listener() {
            @Override
            public void onSuccess(String body) {
                try {
                    // Reads only the first value to decide the shape: an object means an error
                    // body, and anything else except an array is an unexpected response.
                    Object jObject = new JSONTokener(body).nextValue();

                    if (jObject instanceof  JSONObject) {
                        // error
                        Logger.v(TAG, "twitter timeline failure");
                        // An object body without a usable "errors" entry is still a failure and
                        // reports -1.
                        ErrorResponse error = getErrorResponseFromJson(new JSONObject(body));

                        int errorCode = -1;
                        if (error != null) {
                            Logger.e(TAG, String.format(Locale.US, " code: %d (%s)", error.code, error.message));
                            errorCode = error.code;
                        }

                        AndroidNativeOnTwitterTimelineFailed(errorCode);
                        return;
                    }
                    else if (!(jObject instanceof JSONArray)) {
                        AndroidNativeOnTwitterTimelineFailed(-1);
                        return;
                    }

                    // The body is parsed again as an array; the tokenizer result above served only
                    // to check its type.
                    JSONArray array = new JSONArray(body);
                    List<String> results = new ArrayList<>();
                    List<MyTweet> tweets = parseTweetJson(array);

                    for (MyTweet tweetEntry : tweets) {
                        // For a retweet, every field below comes from the original tweet, and only
                        // the nickname records that it was retweeted.
                        MyTweet tweet = tweetEntry.retweetedStatus != null ?
                                        tweetEntry.retweetedStatus : tweetEntry;

                        results.add(tweet.user.screenName);
                        results.add(tweet.text);
                        results.add(tweet.idStr);
                        results.add(tweet.user.idStr);

                        String nick = tweet.user.name;
                        if (tweetEntry.retweetedStatus != null) {
                            nick = String.format(Locale.US, "【RT】%s", nick);
                        }
                        results.add(nick);

                        // Requests the larger avatar by dropping the size suffix, so
                        // ".../abc_normal.jpg" becomes ".../abc.jpg". URLs without "_normal." pass
                        // through unchanged.
                        results.add(tweet.user.profileImageUrl.replaceFirst("_normal\\.", "."));

                        String time = "0";
                        try {
                            // Converts Twitter's created_at text to epoch milliseconds as a
                            // decimal string. Any parse failure leaves "0".
                            SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                            Date date = parser.parse(tweet.createdAt);
                            if (date != null) {
                                time = String.format(Locale.US, "%d", date.getTime());
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        results.add(time);

                        String mediaUrls = "";
                        // extended_entities lists every photo; without it, entities' media is used.
                        if (tweet.entities != null && tweet.entities.media != null) {
                            List<MyTweet.MediaEntity> medias = (tweet.extendedEtities != null && tweet.extendedEtities.media != null) ?
                                                               tweet.extendedEtities.media : tweet.entities.media;

                            List<String> urls = new ArrayList<>();
                            for (int mi = 0; mi < medias.size(); ++mi) {
                                urls.add(medias.get(mi).mediaUrlHttps);
                            }

                            // Two images give "url1@url2", one gives just its URL, and an empty
                            // list gives "".
                            mediaUrls = TextUtils.join("@", urls);
                        }

                        results.add(mediaUrls);
                    }

                    // Three tweets send 24 strings with count 24 and rawCount 3, and native code
                    // reads them in groups of eight: screen name, text, tweet id, user id,
                    // nickname, avatar URL, time, media URLs.
                    AndroidNativeOnTwitterTimeline(results.toArray(new String[0]), results.size(), tweets.size());
                } catch (JSONException e) {
                    e.printStackTrace();

                    AndroidNativeOnTwitterTimelineFailed(-1);
                }

                sCurrent = null;
            }

            @Override
            public void onFailure(String body) {
                AndroidNativeOnTwitterTimelineFailed(-1);

                sCurrent = null;
            }

            @Override
            public void onCancelled() {
                AndroidNativeOnTwitterTimelineFailed(-1);

                sCurrent = null;
            }
        });
        sCurrent.execute(uri, "GET");
    }
}
