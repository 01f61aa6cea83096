/*
 * Runs one HTTP GET or POST on a background thread and reports the outcome to a Listener on the UI
 * thread. Callers pass the URL and a MethodType string to execute; for POST, any query after '?'
 * is moved into the request body. Each stage records its failure in mError, and onPostExecute
 * calls onSuccess with the body only when the task reached TaskCompletedWithNoError, otherwise
 * onFailure with the enum name. Cancelling disconnects the connection and calls onCancelled
 * instead.
 */
package jp.co.nordatra.neptune.nepkamijigenapp.util;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class MyConnector extends AsyncTask<String, String, String> {
    @SuppressWarnings("unused")
    private static final String TAG = "MyConnector";
    public static interface Listener{
        void onSuccess(String rslt);
        void onFailure(String err);
        void onCancelled();
    }
    public static class MethodType{
        public static final String GET = "GET";
        public static final String POST = "POST";
    }
    /**
     * Tracks how far the task got; it starts as IncompleteTask, so a method string other than GET
     * or POST ends in onFailure("IncompleteTask").
     */
    private enum InternalError{
        IncompleteTask,
        MalformedUrl,
        CannotOpenConnection,
        CannotConnectToServer,
        CannotGetResponse,
        ResponseIsNotOk,
        IOError,
        TaskCompletedWithNoError,
    }
    private @NonNull final Listener mListener;
    private @Nullable HttpURLConnection mConn = null;
    private @NonNull InternalError mError = InternalError.IncompleteTask;

    /**
     * Prints the trace and records the stage; a later call or assignment overwrites the earlier
     * value.
     */
    private void error(Exception e, InternalError err){
        e.printStackTrace();
        mError = err;
    }

    public MyConnector(@NonNull Listener listener){
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String method = params[1];
        String data = null;
        if(method.equals(MethodType.POST) && params[0].split("\\?").length > 1){
            String[] urlAndData = params[0].split("\\?");
            url = urlAndData[0];
            data = urlAndData[1];
        }
        if(method.equals(MethodType.GET)) {
            mConn = makeConnectionGET(url);
        }else if(method.equals(MethodType.POST)){
            mConn = makeConnectionPOST(url);
        }
        // 接続失敗したらエラー
        if (mConn == null)
            return null;
        // 取得設定
        mConn.setConnectTimeout(5000); // 接続タイムアウトを5秒
        mConn.setReadTimeout(5000); // 読み取りタイムアウトを5秒
        mConn.setUseCaches(false);
        mConn.addRequestProperty("Cache-Control", "no-cache, no-store");
        // 接続開始
        int response = openConnection(mConn, data);
        // Any result other than 200, including the -1 and -2 failure codes from openConnection,
        // ends here with ResponseIsNotOk.
        if (response != HttpURLConnection.HTTP_OK) {
            mConn.disconnect();
            mError = InternalError.ResponseIsNotOk;
            return null;
        }
        String rslt = readBody(mConn);
        mConn.disconnect();
        // An IOError set by readBody stays, so a partial or missing body reaches onFailure.
        if (mError != InternalError.IOError) {
            mError = InternalError.TaskCompletedWithNoError;
        }
        return rslt;
    }

    /**
     * Returns null after recording MalformedUrl or CannotOpenConnection; openConnection only
     * creates the connection object, and nothing is sent yet.
     */
    @Nullable
    private HttpURLConnection makeConnectionGET(String url){
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            error(e, InternalError.MalformedUrl);
            return null;
        }
        try {
            return (HttpURLConnection) u.openConnection();
        } catch (IOException e) {
            error(e, InternalError.CannotOpenConnection);
            return null;
        }
    }

    @Nullable
    private HttpURLConnection makeConnectionPOST(String url){
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            error(e, InternalError.MalformedUrl);
            return null;
        }
        try {
            HttpURLConnection ret = (HttpURLConnection)u.openConnection();
            // setRequestMethod can throw ProtocolException, an IOException, which lands in the
            // catch as CannotOpenConnection.
            ret.setRequestMethod("POST");
            ret.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            ret.setDoInput(true);
            ret.setDoOutput(true);
            return ret;
        } catch (IOException e) {
            error(e, InternalError.CannotOpenConnection);
            return null;
        }
    }

    /**
     * Sends the request, writes data as UTF-8 when it is non-null, and returns the status code, or
     * -1 when connecting or writing fails and -2 when no status can be read.
     */
    private int openConnection(@NonNull HttpURLConnection conn, String data){
        // 接続開始
        try {
            conn.connect();
            if(data != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), Charset.forName("UTF-8")));
                writer.write(data);
                // Closing the writer flushes the body into the connection before the response code
                // is requested.
                writer.close();
            }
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

    /**
     * Returns null if the response stream cannot be opened; read or close failures keep the text
     * read so far and set IOError.
     */
    @Nullable
    private String readBody(@NonNull HttpURLConnection conn){
        // 接続中のURLのレスポンス文字列を読み込む
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            error(e, InternalError.IOError);
            return null;
        }
        // Decodes with the platform default charset.
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);

        StringBuilder responseBody = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a body "a\nb" comes back as "ab".
                responseBody.append(line);
            }
        } catch(IOException e){
            error(e, InternalError.IOError);
        }

        try {
            reader.close();
        } catch (IOException e) {
            error(e, InternalError.IOError);
        }
        return responseBody.toString();
    }

    @Override
    protected void onPostExecute(@Nullable String s) {
        // On success s is the body from readBody, possibly empty but not null.
        if(mError == InternalError.TaskCompletedWithNoError){
            mListener.onSuccess(s);
        }else{
            mListener.onFailure(mError.name());
        }
    }

    @Override
    protected void onCancelled() {
        // mConn stays null when no connection object was created.
        if(mConn != null) {
            mConn.disconnect();
        }
        mListener.onCancelled();
    }
}
