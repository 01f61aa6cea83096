package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.PushRegisterServer;
import standin.SntpServer;
import standin.TwitterProxyServer;

/** Twitter through the game's proxy, network time, push. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void twitterLoginTweetRetweetTimelineLogout() throws Exception {
        AppActivity app = Host.start();
        TwitterProxyServer proxy = new TwitterProxyServer(443, System.getProperty("javax.net.ssl.trustStore"), "standin".toCharArray());
        try {
            // Sign-in reports to the game at once: its callback is the first thing recorded, with
            // no looper run needed.
            assertFalse(AppNativeTwitterAndroid.AndroidNativeIsLogin());
            assertTrue(AppNativeTwitterAndroid.AndroidNativeLogin());
            assertEquals("AndroidNativeOnTwitterLogin", GameStandIn.told.get(0));
            assertTrue(AppNativeTwitterAndroid.AndroidNativeIsLogin());
            // A second sign-in while signed in returns false.
            assertFalse(AppNativeTwitterAndroid.AndroidNativeLogin());

            // Characters that mean something in a query reach the proxy as they are.
            String text = "おはよう & #1+2 100%";
            assertTrue(AppNativeTwitterAndroid.AndroidNativeTweet(text));
            assertEquals("AndroidNativeOnTwitterTweet", Host.until("AndroidNativeOnTwitterTweet"));
            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeGetTimeline("1001", 10);
            String timeline = Host.until("AndroidNativeOnTwitterTimeline");
            // The header gives 8 fields for 1 tweet: screen name, text, tweet id, user id, user
            // name and profile image come first. The trailing ", ]" shows the last field is empty
            // when the tweet has no media.
            assertTrue(timeline, timeline.startsWith("AndroidNativeOnTwitterTimeline 8 1 [user1001, " + text + ", 1, 1001, User 1001, https://pbs.example/profile_1001.png, "));
            assertTrue(timeline, timeline.endsWith(", ]"));

            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeRetweet("1");
            assertEquals("AndroidNativeOnTwitterTweet", Host.until("AndroidNativeOnTwitterTweet"));
            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeGetTimeline("1001", 10);
            timeline = Host.until("AndroidNativeOnTwitterTimeline");
            // After the retweet there are 2 tweets and 16 fields, and the retweeted entry's user
            // name carries the 【RT】 mark.
            assertTrue(timeline, timeline.startsWith("AndroidNativeOnTwitterTimeline 16 2 [user1001, " + text + ", 1, 1001, 【RT】User 1001, "));

            // The proxy's refusals reach the game with their codes.
            GameStandIn.told.clear();
            // The same text again, a tweet id the proxy does not know and an unknown user each
            // draw a refusal. Its code follows the word Failed in the callback.
            AppNativeTwitterAndroid.AndroidNativeTweet(text);
            assertEquals("AndroidNativeOnTwitterTweetFailed 187", Host.until("AndroidNativeOnTwitterTweet"));
            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeRetweet("99");
            assertEquals("AndroidNativeOnTwitterTweetFailed 144", Host.until("AndroidNativeOnTwitterTweet"));
            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeGetTimeline("2002", 10);
            assertEquals("AndroidNativeOnTwitterTimelineFailed 34", Host.until("AndroidNativeOnTwitterTimeline"));

            assertTrue(AppNativeTwitterAndroid.AndroidNativeLogout());
            assertFalse(AppNativeTwitterAndroid.AndroidNativeIsLogin());
            // Signed out, a tweet is refused at once with false.
            assertFalse(AppNativeTwitterAndroid.AndroidNativeTweet("x"));
            // Signing out a second time returns false.
            assertFalse(AppNativeTwitterAndroid.AndroidNativeLogout());

            // With the proxy gone the tweet fails as a connection failure.
            assertTrue(AppNativeTwitterAndroid.AndroidNativeLogin());
            proxy.stop();
            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeTweet("later");
            // -1 stands for a failure with no answer from the proxy, as opposed to the proxy's own
            // refusal codes above.
            assertEquals("AndroidNativeOnTwitterTweetFailed -1", Host.until("AndroidNativeOnTwitterTweet"));
            AppNativeTwitterAndroid.AndroidNativeLogout();

            // Without a network the sign-in fails, and the game hears of it.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            GameStandIn.told.clear();
            // The call still returns true; the failure reaches the game through the callback,
            // which is recorded at once.
            assertTrue(AppNativeTwitterAndroid.AndroidNativeLogin());
            assertEquals("AndroidNativeOnTwitterLoginFailed", GameStandIn.told.get(0));

            // A sign-in needs the game's activity running.
            app.finish();
            GameStandIn.told.clear();
            // With the activity finishing, sign-in reports failure and leaves the user signed out.
            AppNativeTwitterAndroid.AndroidNativeLogin();
            assertEquals("AndroidNativeOnTwitterLoginFailed", GameStandIn.told.get(0));
            assertFalse(AppNativeTwitterAndroid.AndroidNativeIsLogin());
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void timelineTweetsWithoutEntitiesOrExtendedMediaAndAnAnswerCutShort() throws Exception {
        Host.start();
        // The bare HTTPS server lets this test write its own answer body for every request under
        // the proxy's path.
        HttpsServer proxy = TwitterProxyServer.httpsServer(443, System.getProperty("javax.net.ssl.trustStore"), "standin".toCharArray());
        proxy.createContext("/neptune/twapi/", ex -> {
            ex.sendResponseHeaders(200, 0);
            // The first tweet has no user name, no profile image and no entities. The second has a
            // media URL under entities only.
            ex.getResponseBody().write(("[{\"id_str\":\"1\",\"text\":\"a\",\"user\":{\"id_str\":\"7\"}},"
                    + "{\"id_str\":\"2\",\"text\":\"b\",\"user\":{\"id_str\":\"7\"},"
                    + "\"entities\":{\"media\":[{\"media_url_https\":\"https://pbs.example/m.jpg\"}]}}]\n").getBytes("UTF-8"));
            // For user id "cut" the partial body is flushed and the handler throws, so the client
            // sees the answer end early.
            if (ex.getRequestURI().getQuery().contains("user_id=cut")) {
                // The line drops before the answer's end.
                ex.getResponseBody().flush();
                throw new IllegalStateException("connection dropped");
            }
            ex.close();
        });
        proxy.start();
        try {
            AppNativeTwitterAndroid.AndroidNativeGetTimeline("7", 10);
            String timeline = Host.until("AndroidNativeOnTwitterTimeline");
            // Missing values come through as empty fields, and the seventh field of the first
            // tweet reads 0. The second tweet's media URL is taken from entities and fills its
            // last field.
            assertTrue(timeline, timeline.startsWith("AndroidNativeOnTwitterTimeline 16 2 [, a, 1, 7, , , 0, , , b, 2, 7, "));
            assertTrue(timeline, timeline.endsWith(", https://pbs.example/m.jpg]"));

            GameStandIn.told.clear();
            AppNativeTwitterAndroid.AndroidNativeGetTimeline("cut", 10);
            // An answer cut short is reported as -1, the same code as a connection failure.
            assertEquals("AndroidNativeOnTwitterTimelineFailed -1", Host.until("AndroidNativeOnTwitterTimeline"));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            proxy.stop(0);
        }
    }

    @Test
    public void networkTimeFromTheFirstHostThenCancelAndOffline() throws Exception {
        AppActivity app = Host.start();
        SntpServer sntp = new SntpServer(123);
        try {
            // The first argument picks the request slot; the callback echoes it and the second
            // argument back as its last two fields.
            AppNativeNTPAndroid.connect_GetNTPTime(0, 5);
            String[] call = GameStandIn.await("onGetNTPTimeCallback", 5000).split(" ");
            // Fields after the name are status, time in milliseconds, slot and echoed value;
            // status 0 means a time was read.
            assertEquals("0", call[1]);
            assertEquals("0 5", call[3] + " " + call[4]);
            assertTrue(call[2], Math.abs(Long.parseLong(call[2]) - System.currentTimeMillis()) < 5000);
        } finally {
            sntp.stop();
        }

        // No server answers now; a cancelled request stays silent to its end.
        GameStandIn.told.clear();
        AppNativeNTPAndroid.connect_GetNTPTime(1, 6);
        // The worker thread is taken from the slot's entry before cancelling, so the test can wait
        // for it to end.
        Thread worker = ((Thread[]) ReflectionHelpers.getStaticField(AppNativeNTPAndroid.class, "_getNTPTimeThreads"))[1];
        AppNativeNTPAndroid.cancel_NTPTime(1);
        worker.join(30000);
        assertFalse(worker.isAlive());
        // Even after the worker ends, a cancelled request must not call back, neither with a time
        // nor with a failure.
        assertTrue(GameStandIn.told.isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppNativeNTPAndroid.connect_GetNTPTime(2, 7);
        // Without a network the callback comes at once, with status -1 and time 0.
        assertEquals("onGetNTPTimeCallback -1 0 2 7", GameStandIn.told.get(0));
    }

    /** Starts the app's service that declares the action, as Play services and Firebase reach it. */
    private static Service startByAction(String action, Intent extras) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Restricting the intent to the app's package means only the app's own manifest entries
        // can match the action.
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtras(extras);
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // The service class comes from the manifest entry that answered the action, not from the
        // test.
        Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
        // Start id 1 is passed so a service that stops itself by start id can be checked with
        // isStoppedBySelf.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void pushTokenRegistrationRefreshAndMessages() throws Exception {
        Host.start();
        Application context = RuntimeEnvironment.getApplication();
        PushRegisterServer server = new PushRegisterServer(443, System.getProperty("javax.net.ssl.trustStore"), "standin".toCharArray());
        try {
            // The launch starts the registration.
            Intent registration = shadowOf(context).getNextStartedService();
            assertEquals(GcmRegisterService.class.getName(), registration.getComponent().getClassName());
            // Calling onHandleIntent directly runs the registration on the test thread, so the
            // token and server state are final when it returns.
            Robolectric.setupService(GcmRegisterService.class).onHandleIntent(registration);
            String token = GcmRegister.loadDeviceToken(context);
            assertEquals(token, GcmRegister.getDeviceToken(context));
            assertEquals(Map.of(token, "1"), server.registered);

            // The token is refreshed: cleared, and registration starts again.
            startByAction("com.google.android.gms.iid.InstanceID", new Intent());
            // A token refresh clears the saved token first, then starts registration again.
            assertNull(GcmRegister.loadDeviceToken(context));
            assertEquals(GcmRegisterService.class.getName(),
                    shadowOf(context).getNextStartedService().getComponent().getClassName());
        } finally {
            server.stop();
        }
        // A registration that fails leaves no token.
        GcmRegister.saveDeviceToken(context, "old");
        // The server is stopped here, so registration cannot reach it and the saved "old" token is
        // removed.
        GcmRegister.registerDeviceTokenSync(context, GcmRegister.getDeviceToken(context));
        assertNull(GcmRegister.loadDeviceToken(context));

        startByAction("com.google.android.c2dm.intent.RECEIVE", new Intent().putExtra("from", "1234").putExtra("message", "新しいお知らせ"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the app-name string resource, so it can be looked up by that
        // id.
        Notification n = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals("新しいお知らせ", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.notification_channel_id), n.getChannelId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // These two services must stop themselves after handling the start.
        assertTrue(shadowOf(startByAction("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("title", "t"))).isStoppedBySelf());
        assertTrue(shadowOf(startByAction("com.firebase.jobdispatcher.ACTION_EXECUTE", new Intent().putExtra("tag", "sync"))).isStoppedBySelf());
    }
}
