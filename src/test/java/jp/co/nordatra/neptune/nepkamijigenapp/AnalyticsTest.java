/*
 * Checks the Firebase, Google Analytics, Amazon Mobile Analytics and Cognito Sync wrappers by
 * reading back what reached each client: the events list, the dispatched hits and the submitted
 * events. setUp empties the Firebase list held on MainichiComApplication and drops the Google
 * Analytics tracker, so each test starts with no events and no tracker. Retention counts, day
 * buckets and dataset keys all depend on the clock set through Host.setNow.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Firebase Analytics, Google Analytics, Amazon Mobile Analytics and Cognito Sync. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * One day is 24 × 3600 × 1000 milliseconds.
     */
    private static final long DAY = 86400000L;
    private FirebaseAnalytics fa;
    private AppActivity app;

    @Before
    public void setUp() {
        app = Host.start();
        fa = MainichiComApplication.firAnalytics;
        fa.events.clear();
        // With no tracker, AndroidNativeSetup builds a fresh one; the debug tracking-ID check at
        // the end of the Google Analytics test depends on that.
        AppNativeGAAndroid.mTracker = null;
    }

    private FirebaseAnalytics.LoggedEvent lastFir() {
        return fa.events.get(fa.events.size() - 1);
    }

    /**
     * The purchase JSON is minimal: order GPA.1 and product coins come back below as the
     * transaction and product ids. The second constructor argument is the signature.
     */
    private static Purchase purchase() throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "coins")
                .put("purchaseTime", 1L).put("purchaseToken", "t").toString(), "s");
    }

    @Test
    public void firebaseEventsCarryTheirParameters() throws Exception {
        AppNativeFIRAndroid.sendScreenName("Top", "TopScene");
        // The screen name is checked only after the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("Top", fa.currentScreen);

        // Parameters are slash-separated name:value:type triples, where i, s and d give int,
        // string and double.
        AppNativeFIRAndroid.sendUserBehave("tap", "a:1:i/b:x:s/c:2.5:d");
        Bundle p = lastFir().params;
        assertEquals("tap", lastFir().name);
        assertEquals(1, p.getInt("a"));
        assertEquals("x", p.getString("b"));
        assertEquals(2.5, p.getDouble("c"), 0);

        StringBuilder comment = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            comment.append((char) ('a' + i % 26));
        }
        // 250 characters give chunks of 100, 100 and 50 under comment_01 to comment_03, and
        // nothing under comment_04.
        AppNativeFIRAndroid.sendUserBehaveEnquete("enquete", "q:3:i", comment.toString());
        p = lastFir().params;
        assertEquals(100, p.getString("comment_01").length());
        assertEquals(comment.substring(200), p.getString("comment_03"));
        assertNull(p.getString("comment_04"));
        AppNativeFIRAndroid.sendUserBehaveEnquete("enquete", "q:3:i", "");
        assertEquals("EMPTY", lastFir().params.getString("comment_01"));

        // Debug mode adds debug_mode, as the string true, to the purchase event.
        GameStandIn.debugMode = true;
        AppNativeFIRAndroid.sendPurchaseTransaction(purchase(), "コイン", 120.0, "JPY");
        p = lastFir().params;
        assertEquals("ecommerce_purchase", lastFir().name);
        assertEquals("GPA.1", p.getString(FirebaseAnalytics.Param.TRANSACTION_ID));
        assertEquals(120.0, p.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        assertEquals("user0001", p.getString("user_id"));
        assertEquals("true", p.getString("debug_mode"));
    }

    @Test
    public void firebaseRetentionCountsConsecutiveDaysOncePerDay() {
        long first = Host.setNow(2030, 1, 10, 9, 0);
        AppNativeFIRAndroid.setFirstLaunchTime(first);
        // A later first-launch time does not replace the one already set.
        AppNativeFIRAndroid.setFirstLaunchTime(first + DAY);
        assertEquals(first, AppNativeFIRAndroid.getFirstLaunchTime());

        // A time before the first launch gives -1.
        assertEquals(-1, AppNativeFIRAndroid.sendEventRetention(first - DAY, "u1"));
        assertEquals(1, AppNativeFIRAndroid.sendEventRetention(first, "u1"));
        assertEquals("Retention_0001", lastFir().params.getString("retention_login"));
        assertEquals("20300110", lastFir().params.getString("install_day"));
        // The same day again gives 0 and logs nothing. The next call, at 08:59 on the 11th, is
        // under 24 hours after the first launch yet already counts as a new day, so calendar dates
        // are compared.
        assertEquals(0, AppNativeFIRAndroid.sendEventRetention(first + 3600000L, "u1"));
        // The next day: consecutive.
        assertEquals(1, AppNativeFIRAndroid.sendEventRetention(first + DAY - 60000L, "u1"));
        assertEquals("Retention_0002", lastFir().params.getString("retention_login"));
        // The count of events so far lets the test prove that the reset day below logs exactly
        // one.
        int sent = fa.events.size();
        // A day missed: the count starts again.
        assertEquals(1, AppNativeFIRAndroid.sendEventRetention(first + 3 * DAY, "u1"));
        assertEquals("Retention_0001", lastFir().params.getString("retention_login"));
        assertEquals(sent + 1, fa.events.size());

        // The 14th follows the 13th, so the count is 2 again. This overload takes a purchase name,
        // returns a boolean and logs analytics_payinguser.
        assertTrue(AppNativeFIRAndroid.sendEventRetention(first + 4 * DAY, "u1", "coins"));
        assertEquals("analytics_payinguser", lastFir().name);
        assertEquals("Retention_0002", lastFir().params.getString("retention_login"));
        assertEquals("coins", lastFir().params.getString("purchase_name"));
    }

    @Test
    public void googleAnalyticsHitsUseTheTrackerConfig() throws Exception {
        AppNativeGAAndroid.AndroidNativeSetup();
        assertEquals("UA-00000000-1", AppNativeGAAndroid.mTracker.get("&tid"));
        GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
        // Hits left over from setup are sent and discarded, so the indices below start at the
        // screen view.
        ga.dispatchLocalHits();
        ga.dispatched.clear();

        AppNativeGAAndroid.AndroidNativeSendScreenName("Top");
        AppNativeGAAndroid.AndroidNativeSendEvent("ui", "tap", "start");
        AppNativeGAAndroid.AndroidNativeSendEvent("ui", "tap", "buy", 3);
        AppNativeGAAndroid.AndroidNativeSendEvent_DeviceInfo("device");
        AppNativeGAAndroid.AndroidNativeSendPurchaseTransaction(purchase(), "coins", 120, "JPY");
        // Hits stay queued until AndroidNativeDispatch.
        assertTrue(ga.dispatched.isEmpty());
        AppNativeGAAndroid.AndroidNativeDispatch();

        List<Map<String, String>> hits = ga.dispatched;
        // Five calls make seven hits, because the device-info call alone makes three, at indices 3
        // to 5.
        assertEquals(7, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("Top", hits.get(0).get("&cd"));
        // An event without a value carries no &ev field.
        assertNull(hits.get(1).get("&ev"));
        assertEquals("3", hits.get(2).get("&ev"));
        assertEquals("os_version_android", hits.get(5).get("&ea"));
        Map<String, String> buy = hits.get(6);
        assertEquals("chara01", buy.get("&ec"));
        assertEquals("purchase_coins", buy.get("&ea"));
        assertEquals("purchase", buy.get("&pa"));
        assertEquals("GPA.1", buy.get("&ti"));
        assertEquals("120.0", buy.get("&tr"));
        assertEquals("coins", buy.get("&pr1id"));
        assertEquals("JPY", buy.get("&cu"));

        // With the tracker dropped and debug mode on, setup picks the second tracking ID.
        AppNativeGAAndroid.mTracker = null;
        GameStandIn.debugMode = true;
        AppNativeGAAndroid.AndroidNativeSetup();
        assertEquals("UA-00000000-2", AppNativeGAAndroid.mTracker.get("&tid"));
    }

    @Test
    public void amazonEventsAndCognitoDatasets() throws Exception {
        Host.setNow(2030, 1, 10, 9, 0);
        AppNativeAMAAndroid ama = new AppNativeAMAAndroid();
        MobileAnalyticsManager manager = ReflectionHelpers.getStaticField(AppNativeAMAAndroid.class, "_mobileAnalytics");
        List<AnalyticsEvent> submitted = manager.getEventClient().submitted;
        // Events from construction are flushed and cleared, so the indices below count only this
        // test's calls.
        manager.getEventClient().submitEvents();
        submitted.clear();
        CognitoSyncManager sync = ReflectionHelpers.getStaticField(AppNativeAMAAndroid.class, "_cognitoSync");

        ama.AndroidNativeCognitoSyncDataFirstAppLaunch();
        ama.AndroidNativeCognitoSyncDataAppLaunchDate();
        // Both datasets key the launch date as yyyy/MM/dd, and the second dataset's name carries
        // the year.
        assertNotNull(sync.openOrCreateDataset("first_app_launch").getAll().get("2030/01/10"));
        assertNotNull(sync.openOrCreateDataset("app_launch_2030").getAll().get("2030/01/10"));

        ama.AndroidNativeRecordEvent("e1", "k", 5);
        ama.AndroidNativeRecordEvent("e2", "k", 6L);
        ama.AndroidNativeRecordEvent("e3", "k", "v");
        // RecordEvent queues events until AndroidNativeSubmitEvents. Int and long values become
        // metrics; strings become attributes.
        assertTrue(submitted.isEmpty());
        ama.AndroidNativeSubmitEvents();
        assertEquals(3, submitted.size());
        assertEquals(6.0, submitted.get(1).getMetric("k"), 0);
        assertEquals("v", submitted.get(2).getAttribute("k"));

        // Day zero: Retention once, no Revenue yet.
        ama.AndroidNativeSendCustomEventRetention();
        ama.AndroidNativeSendCustomEventRetention();
        ama.AndroidNativeSendCustomEventRevenue();
        // Calling Retention twice on one day submits it once, and Revenue submits nothing on day
        // zero. These custom events reach submitted without a submit call.
        assertEquals(4, submitted.size());
        assertEquals("Retention_00", submitted.get(3).getAttribute("Retention"));

        ama.AndroidNativeSendMonetizationEvent(purchase(), 120, "¥120");
        ama.AndroidNativeAddRevenue(300);
        // AddRevenue adds to the purchase's 120: 120 + 300 = 420.
        assertEquals(420, ama.AndroidNativeGetRevenueSum());
        AnalyticsEvent bought = submitted.get(4);
        assertEquals("coins", bought.getAttribute("_product_id"));
        assertEquals("¥120", bought.getAttribute("_item_price_formatted"));
        assertEquals("2030/01/10", sync.openOrCreateDataset("purchase_date").getAll().get("coins"));
        // The price is stored formatted with six decimals.
        assertEquals("120.000000", sync.openOrCreateDataset("purchase_item").getAll().get("coins"));

        // Twelve days on: the 10-day bucket; Revenue reports the sum under the day before's bucket.
        Host.setNow(2030, 1, 22, 9, 0);
        ama.AndroidNativeSendCustomEventRetention();
        ama.AndroidNativeSendCustomEventPayingUser();
        ama.AndroidNativeSendCustomEventRevenue();
        // Twelve days after the first launch falls in the 10-day bucket, for Retention and
        // PayingUser alike.
        assertEquals("Retention_10", submitted.get(5).getAttribute("Retention"));
        assertEquals("PayingUser_10", submitted.get(6).getAttribute("PayingUser"));
        assertEquals(420.0, submitted.get(7).getMetric("Revenue_10"), 0);

        GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
        ama.AndroidNativeSendCustomEventRevenueWithGoogleAnalytics(500);
        AppNativeGAAndroid.AndroidNativeDispatch();
        Map<String, String> hit = ga.dispatched.get(ga.dispatched.size() - 1);
        // The Google Analytics variant labels its event with the same bucket and sends 500 as the
        // value.
        assertEquals("Revenue_10", hit.get("&el"));
        assertEquals("500", hit.get("&ev"));

        // An instance whose manager failed to initialize (made before the app had its context)
        // drops its events.
        ReflectionHelpers.setStaticField(AppNativeAMAAndroid.class, "_mobileAnalytics", null);
        MainichiComApplication.MainActivity_Context = null;
        AppNativeAMAAndroid failed = new AppNativeAMAAndroid();
        MainichiComApplication.MainActivity_Context = app.getApplicationContext();
        failed.AndroidNativeSendMonetizationEvent(purchase(), 120, "¥120");
        failed.AndroidNativeRecordEvent("e4", "k", 1);
        // Neither of the failed instance's calls reaches submitted, which still holds 8, yet its
        // 120 joins the earlier sum: 420 + 120 = 540.
        assertEquals(8, submitted.size());
        assertEquals(540, failed.AndroidNativeGetRevenueSum());
    }
}
