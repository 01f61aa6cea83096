/*
 * Checks a Play subscription purchase against the Android Publisher API in two chained HTTP calls.
 * requestCheckSubs first asks requestRefreshAccessToken to trade the stored refresh token for an
 * access token, and only from that listener's success does it build and start the subscription
 * query. Client credentials are read from an app asset into static fields by loadAPIInfo, which
 * needs MainichiComApplication.MainActivity_Context to be set first. Both requests run through the
 * shared sCurrent connector, and every callback path of either request sets it back to null. The
 * caller hears the outcome only through CheckSubsReceiptListener.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;
import jp.co.nordatra.neptune.nepkamijigenapp.util.MyConnector;
import jp.co.nordatra.neptune.nepkamijigenapp.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GPD_APIBridge
{
    /* Constants -------------------------------------------------------------------- */
    private static final String TAG = GPD_APIBridge.class.getSimpleName();
    private static final String API_ACCOUNT_BASE_URL = "https://accounts.google.com/o/oauth2";
    private static final String API_DEVELOPER_ENDPOINT = "https://androidpublisher.googleapis.com";

    /**
     * Built once at class load by joining the endpoint and the v3 path, so every subscription URL
     * starts with the developer endpoint followed by /androidpublisher/v3.
     */
    private static final String API_DEVELOPER_BASE_URL = String.format(Locale.US, "%s/androidpublisher/v3", API_DEVELOPER_ENDPOINT);

    /**
     * The caller's result channel. onFailure carries no reason, so token errors, JSON errors,
     * cancellation and HTTP failures all reach the caller the same way.
     */
    interface CheckSubsReceiptListener
    {
        void onSuccess(@NonNull APISubsResult api_subs_result);
        void onFailure();
    }

    /**
     * Internal channel from the token step to the subscription step. error is null when the
     * response fails to parse or the request is cancelled.
     */
    private interface RefreshTokenListener {
        void onSuccess(@NonNull String accessToken);
        void onFailure(String error);
    }

    /* Members ---------------------------------------------------------------------- */
    @Nullable
    private MyConnector sCurrent = null;

    /**
     * Holds the last access token received. Each refresh overwrites it, and requestCheckSubs
     * always fetches a new token instead of reading this field.
     */
    private String _accessToken = null;
    /**
     * The credentials are static and shared. They stay null until loadAPIInfo reads the asset, and
     * a non-null CLIENT_ID doubles as the "already loaded" flag.
     */
    private static String CLIENT_ID= null;
    private static String CLIENT_SECRET = null;
    private static String REFRESH_TOKEN = null;

    private GPD_APIBridge()
    {
    }

    private static GPD_APIBridge instance = null;

    /**
     * Lazily creates the one shared instance. There is no locking, so this relies on
     * single-threaded callers.
     */
    public static GPD_APIBridge getInstance()
    {
        if (instance == null)
            instance = new GPD_APIBridge();

        return instance;
    }

    private static void loadAPIInfo()
    {
        if (CLIENT_ID != null)
            return;

        String path = "f4ic83S7Kw";
        // Depends on initMainActivity having stored MainActivity_Context before the first check.
        final String[] line_texts = Util.readTextFileToStrings(MainichiComApplication.MainActivity_Context.getAssets(), path);
        if (line_texts != null) {
            CLIENT_ID = line_texts[0];
            CLIENT_SECRET = line_texts[1];
            REFRESH_TOKEN = line_texts[2];
        }
    }

    /**
     * サブスクリプションのレシート検証
     * @param packageName 件のアプリのpackageName
     * @param productID サブスクプロダクトID
     * @param purchaseToken レシート時に発行されたoriginalJsonから取得可能なトークン
     */
    @MainThread
    void requestCheckSubs(String packageName, String productID, String purchaseToken, @NonNull final CheckSubsReceiptListener callback)
    {
        Logger.v(TAG, "call requestCheckSubs");
        // Every check refreshes the token first. The subscription request is nested inside the
        // refresh success callback, so it can never start without a token.
        requestRefreshAccessToken( new RefreshTokenListener()
        {
            @Override
            public void onSuccess(final @NonNull String accessToken) {
                // The access token goes in the access_token query parameter. The package name,
                // product ID and purchase token are inserted into the path as given, with no
                // escaping.
                final String url = String.format(Locale.US,
                        "%s/applications/%s/purchases/subscriptions/%s/tokens/%s?access_token=%s",
                        API_DEVELOPER_BASE_URL, packageName, productID, purchaseToken, accessToken);

                sCurrent = new MyConnector(new MyConnector.Listener() {
                    @Override
                    public void onSuccess(String resultJson) {
                        try {
                            Logger.v(TAG, "call requestCheckSubs GPD_APITask.onSuccess()");
                            Logger.v(TAG, "resultJson -> " + resultJson);
                            JSONObject json_subs_result = new JSONObject(resultJson);

                            APISubsResult apiSubsResult = new APISubsResult();
                            // The API sends times as strings of epoch milliseconds. For example,
                            // "1500" becomes 1500L through parseLong.
                            apiSubsResult.startTimeMillis = Long.parseLong(json_subs_result.optString("startTimeMillis"));
                            apiSubsResult.expiryTimeMillis = Long.parseLong(json_subs_result.optString("expiryTimeMillis"));
                            apiSubsResult.autoRenewing = json_subs_result.optBoolean("autoRenewing");

                            // Optional fields are copied only when the key is present and not JSON
                            // null. Otherwise APISubsResult keeps the field's default value.
                            if (!json_subs_result.isNull("linkedPurchaseToken")) {
                                apiSubsResult.linkedPurchaseToken = json_subs_result.optString("linkedPurchaseToken");
                                Logger.v(TAG, "linkedPurchaseToken -> " + apiSubsResult.linkedPurchaseToken);
                            }

                            if (!json_subs_result.isNull("autoResumeTimeMillis")) {
                                apiSubsResult.autoResumeTimeMillis = Long.parseLong(json_subs_result.optString("autoResumeTimeMillis"));
                                Logger.v(TAG, "autoResumeTimeMillis -> " + apiSubsResult.autoResumeTimeMillis);
                            }

                            callback.onSuccess(apiSubsResult);
                        }
                        catch (JSONException e)
                        {
                            callback.onFailure();
                            e.printStackTrace();
                        }
                        // Runs after the callback on both the success path and the JSONException
                        // path, which frees the connector slot for the next request.
                        sCurrent = null;
                    }

                    @Override
                    public void onCancelled()
                    {
                        callback.onFailure();
                        sCurrent = null;
                    }

                    @Override
                    public void onFailure(String errMsg)
                    {
                        callback.onFailure();
                        sCurrent = null;
                    }
                });
                // Sends a GET whose parameters are all carried in the URL.
                sCurrent.execute(url, "GET");
            }

            // A token failure is reported to the caller as a plain failure, and its error text is
            // dropped.
            @Override
            public void onFailure(String error) {
                callback.onFailure();
            }

        });
    }

    /**
     * Loads the credentials if they are not loaded yet, then POSTs a refresh_token grant to the
     * OAuth token endpoint. The access token is passed to the listener, and any failure is passed
     * on with the connector's message or null.
     */
    private void requestRefreshAccessToken(@NonNull final RefreshTokenListener listener)
    {
        loadAPIInfo();
        final String url = String.format(Locale.US,
                "%s/token?grant_type=refresh_token&client_id=%s&client_secret=%s&refresh_token=%s",
                API_ACCOUNT_BASE_URL, CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN);

        sCurrent = new MyConnector(new MyConnector.Listener(){
            @Override
            public void onSuccess(String resultJson) {
                try {
                    JSONObject json_result = new JSONObject(resultJson);

                    // optString gives "" when access_token is missing, and that empty string is
                    // still passed on as a success.
                    _accessToken = json_result.optString("access_token");
                    listener.onSuccess(_accessToken);
                }
                catch (JSONException e)
                {
                    listener.onFailure(null);
                    e.printStackTrace();
                }
                sCurrent = null;
            }

            @Override
            public void onCancelled()
            {
                listener.onFailure(null);
                sCurrent = null;
            }

            @Override
            public void onFailure(String errMsg)
            {
                listener.onFailure(errMsg);
                sCurrent = null;
            }
        });
        // POST with every parameter in the query string rather than in a body.
        sCurrent.execute(url, "POST");
    }
}
