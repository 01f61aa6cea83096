// Stand-in for the game's Twitter proxy server (a game's server, not rebuilt here): an HTTPS
// server for the three calls AppNativeTwitterAndroid makes under /neptune/twapi/. It keeps the
// tweets and retweets it is sent, each under the account its access token belongs to (accounts are
// numbered from 1001 in the order tokens first appear), and answers a timeline request with that
// account's tweets, newest first, in the JSON the app parses; errors come as {"errors":[...]}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterProxyServer {
    private final HttpsServer mServer;
    private final Map<String, String> mAccounts = new HashMap<>();
    private final List<JSONObject> mTweets = new ArrayList<>();
    private long mNextId = 1;

    /** Listens on 127.0.0.1:port with the key pair in the given JKS key store. */
    public TwitterProxyServer(int port, String keyStorePath, char[] password) throws Exception {
        mServer = httpsServer(port, keyStorePath, password);
        mServer.createContext("/neptune/twapi/", this::handle);
        mServer.start();
    }

    /** An HTTPS server, not yet started, on 127.0.0.1:port with the key pair in the JKS key store. */
    public static HttpsServer httpsServer(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The name=value pairs of a query or form body, URL-decoded. */
    static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(
                new JSONObject().put("code", code).put("message", message))).toString();
    }

    private synchronized JSONObject user(String token) throws JSONException {
        String id = mAccounts.get(token);
        if (id == null) {
            id = String.valueOf(1001 + mAccounts.size());
            mAccounts.put(token, id);
        }
        return new JSONObject().put("id_str", id).put("screen_name", "user" + id).put("name", "User " + id)
                .put("profile_image_url", "https://pbs.example/profile_" + id + "_normal.png");
    }

    private synchronized JSONObject post(JSONObject user, String text, JSONObject retweeted) throws JSONException {
        JSONObject tweet = new JSONObject().put("id_str", String.valueOf(mNextId++)).put("text", text)
                .put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()))
                .put("user", user).put("entities", new JSONObject());
        if (retweeted != null) {
            tweet.put("retweeted_status", retweeted);
        }
        mTweets.add(0, tweet);
        return tweet;
    }

    private synchronized String answer(String call, Map<String, String> p) throws JSONException {
        switch (call) {
            case "twapi_post_tweet.php": {
                String text = p.get("message");
                if (p.get("access_token") == null || p.get("access_token").isEmpty()) {
                    return error(89, "Invalid or expired token.");
                }
                if (text == null || text.isEmpty()) {
                    return error(170, "Missing required parameter: status.");
                }
                JSONObject user = user(p.get("access_token"));
                for (JSONObject t : mTweets) {
                    if (text.equals(t.getString("text")) && t.getJSONObject("user").getString("id_str").equals(user.getString("id_str"))) {
                        return error(187, "Status is a duplicate.");
                    }
                }
                return post(user, text, null).toString();
            }
            case "twapi_post_retweet.php": {
                if (p.get("access_token") == null || p.get("access_token").isEmpty()) {
                    return error(89, "Invalid or expired token.");
                }
                for (JSONObject t : mTweets) {
                    if (t.getString("id_str").equals(p.get("id"))) {
                        return post(user(p.get("access_token")), "RT " + t.getString("text"), t).toString();
                    }
                }
                return error(144, "No status found with that ID.");
            }
            case "twapi_get_timeline.php": {
                if (!mAccounts.containsValue(p.get("user_id"))) {
                    return error(34, "Sorry, that page does not exist.");
                }
                int count = p.get("count") == null ? 20 : Integer.parseInt(p.get("count"));
                JSONArray timeline = new JSONArray();
                for (JSONObject t : mTweets) {
                    if (timeline.length() < count && t.getJSONObject("user").getString("id_str").equals(p.get("user_id"))) {
                        timeline.put(t);
                    }
                }
                return timeline.toString();
            }
            default:
                return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String call = ex.getRequestURI().getPath().substring("/neptune/twapi/".length());
            String query = ex.getRequestURI().getRawQuery();
            if ("POST".equals(ex.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                ex.getRequestBody().transferTo(body);
                query = body.toString(StandardCharsets.UTF_8.name());
            }
            String answer = answer(call, params(query));
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (JSONException | RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
