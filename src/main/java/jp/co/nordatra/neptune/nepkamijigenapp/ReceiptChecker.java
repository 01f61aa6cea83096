/*
 * Verifies a purchase by sending its original JSON, Base64-encoded, and its signature as query
 * parameters to a remote check, then turns the server's reply into a Listener callback. begin()
 * builds the URL and starts one AsyncTask held in static sCurrent. The task connects and reads the
 * body on a background thread. onPostExecute then runs on the main thread, calls onSuccess,
 * onFailure or onError, and clears sCurrent. Only one check runs at a time, and cancel() stops the
 * current one.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Base64;
import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

final class ReceiptChecker {

    private static final String URL_FORMAT =
            "http://receipt-verify.example/neptune/receipt_verify.php?receipt=%s&signature=%s";
    /**
     * Compared against the whole response body, so a one-line reply such as "1" must match
     * exactly.
     */
    private static final String VERIFIED = "1";
    private static final String INCORRECT_SIGNATURE = "-1";
    private static final String ERROR_ON_SIGNATURE = "-2";
    private static final String INCORRECT_PAYLOAD = "-3";
    /**
     * Used only locally by begin for a product-ID mismatch; a server reply of "-4" ends up as
     * UNKNOWN_RESPONSE.
     */
    private static final String INCORRECT_PRODUCT_ID = "-4";
    private static final boolean ENABLE_DEBUG_LOG = true;

    interface Listener {
        void onSuccess();

        void onFailure(@NonNull String code);

        void onError(@NonNull String code);
    }

    private static class MyTask extends AsyncTask<String, String, String> {
        /**
         * IncompleteTask is the starting value, and only TaskCompletedWithNoError makes
         * onPostExecute read the body; for any other value its name goes to onFailure, e.g.
         * "MalformedUrl".
         */
        private enum InternalError {
            IncompleteTask,
            MalformedUrl,
            CannotOpenConnection,
            CannotConnectToServer,
            CannotGetResponse,
            ResponseIsNotOk,
            IOError,
            TaskCompletedWithNoError
        }

        @Nullable
        private HttpURLConnection mConn = null;
        private final Listener mListener;
        private InternalError mError = InternalError.IncompleteTask;

        private MyTask(@NonNull Listener listener) {
            mListener = listener;
        }

        private void error(Exception e, InternalError code) {
            e.printStackTrace();
            mError = code;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the URL that begin built; a null connection leaves mError as set by
            // makeConnection.
            mConn = makeConnection(params[0]);
            if (mConn == null) return null;

            // Connect and read timeouts are 5000 ms each.
            mConn.setConnectTimeout(5000);
            mConn.setReadTimeout(5000);
            mConn.setUseCaches(false);
            mConn.addRequestProperty("Cache-Control", "no-cache, no-store");
            // openConnection returns -1 or -2 when it catches an exception; neither equals 200, so
            // those paths also end as ResponseIsNotOk.
            if (openConnection(mConn) != HttpURLConnection.HTTP_OK) {
                mConn.disconnect();
                mError = InternalError.ResponseIsNotOk;
                return null;
            }

            final String result = readBody(mConn);
            mConn.disconnect();
            mError = InternalError.TaskCompletedWithNoError;
            return result;
        }

        @Nullable
        private HttpURLConnection makeConnection(String urlString) {
            final URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                error(e, InternalError.MalformedUrl);
                return null;
            }
            final URLConnection rawConn;
            try {
                rawConn = url.openConnection();
            } catch (IOException e) {
                error(e, InternalError.CannotOpenConnection);
                return null;
            }
            // The cast assumes an http or https URL, which URL_FORMAT always produces.
            return (HttpURLConnection) rawConn;
        }

        private int openConnection(@NonNull HttpURLConnection conn) {
            try {
                conn.connect();
            } catch (IOException e) {
                error(e, InternalError.CannotConnectToServer);
                return -1;
            }
            try {
                return conn.getResponseCode();
            } catch (IOException e) {
                error(e, InternalError.CannotGetResponse);
                return -2;
            }
        }

        private static final String NEW_LINE = "¥n";

        @Nullable
        private String readBody(@NonNull HttpURLConnection conn) {
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                error(e, InternalError.IOError);
                return null;
            }

            final InputStreamReader isr = new InputStreamReader(in);
            final BufferedReader br = new BufferedReader(isr);
            final StringBuilder sb = new StringBuilder();
            try {
                String s;
                // Lines are joined with NEW_LINE only between them, so a single-line reply comes
                // back unchanged.
                while ((s = br.readLine()) != null) {
                    if (sb.length() > 0) {
                        sb.append(NEW_LINE);
                    }
                    sb.append(s);
                }
            } catch (IOException e) {
                error(e, InternalError.IOError);
            }
            try {
                // Closing the BufferedReader also closes the connection's input stream underneath
                // it.
                br.close();
            } catch (IOException e) {
                error(e, InternalError.IOError);
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(@Nullable String result) {
            if (mError == InternalError.TaskCompletedWithNoError) {
                // A null or unmatched body, including "-4", falls through to
                // onError("UNKNOWN_RESPONSE").
                if (VERIFIED.equals(result)) {
                    mListener.onSuccess();
                } else if (INCORRECT_SIGNATURE.equals(result)) {
                    mListener.onFailure("INCORRECT_SIGNATURE");
                } else if (ERROR_ON_SIGNATURE.equals(result)) {
                    mListener.onError("ERROR_ON_SIGNATURE");
                } else if (INCORRECT_PAYLOAD.equals(result)) {
                    mListener.onFailure("INCORRECT_PAYLOAD");
                } else {
                    mListener.onError("UNKNOWN_RESPONSE");
                }
            } else {
                mListener.onFailure(mError.name());
            }
            // Clearing sCurrent lets the next begin call start a new check.
            sCurrent = null;
        }

        @Override
        protected void onCancelled() {
            // After cancel, onCancelled runs instead of onPostExecute, so the listener receives no
            // callback.
            if (mConn != null) mConn.disconnect();
            sCurrent = null;
        }

    }

    @Nullable
    private static MyTask sCurrent;

    /**
     * A call made while another check is running only logs and returns, so its listener is never
     * called.
     */
    static void begin(String productId, Purchase purchase, @NonNull Listener listener) {
        if (sCurrent != null) {
            Logger.e("ReceiptChecker", "Cannot run multiple flows at same time.");
            return;
        }
        // On a product-ID mismatch, onFailure receives "-4" right away, no request is sent and
        // sCurrent stays null.
        if (!purchase.getSku().equals(productId)) {
            listener.onFailure(INCORRECT_PRODUCT_ID);
        } else {
            final String json = purchase.getOriginalJson();
            // getBytes uses the platform default charset. Uri.encode then percent-encodes the
            // Base64 '+', '/' and '=' so they survive in the query string.
            final String receipt = Base64.encode(json.getBytes());
            final String signature = purchase.getSignature();
            final String verifyingUrl = String.format(Locale.US,
                    URL_FORMAT, Uri.encode(receipt), Uri.encode(signature));
            sCurrent = new MyTask(listener);
            sCurrent.execute(verifyingUrl);
        }
    }

    /**
     * cancel(true) may interrupt the background thread. Nulling sCurrent at once lets begin start
     * a new check before onCancelled runs.
     */
    static void cancel() {
        if (sCurrent != null) {
            sCurrent.cancel(true);
            sCurrent = null;
        }
    }

    private ReceiptChecker() {
    }

}
