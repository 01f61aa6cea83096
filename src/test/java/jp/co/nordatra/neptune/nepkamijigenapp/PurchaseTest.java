package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** In-app purchases through the billing stand-in, which answers unpaid unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Fixed purchase time for the purchases built here; the results echo it back, so the tests can
     * compare exact values.
     */
    private static final long BOUGHT = 1893456000000L;

    @Before
    public void setUp() throws Exception {
        // Host.start resets GameStandIn, so each test's callback list starts empty before the init
        // callbacks below.
        Host.start();
        BillingClient.resetStore();
        AppNativePurchaseAndroid.subs_product_map.clear();
        BillingClient.addProduct(product("coin100", "inapp", "¥120"));
        BillingClient.addProduct(product("premium", "inapp", "¥480"));
        BillingClient.addProduct(product("monthly", "subs", "¥300"));
        AppNativePurchaseAndroid.setSubsProductID("monthly");
        AppNativePurchaseAndroid.PurchaseInit();
        for (String id : new String[] {"coin100", "premium", "monthly"}) {
            AppNativePurchaseAndroid.setProductID(id, false);
        }
        // Runs the tasks queued by PurchaseInit, so the init callbacks are recorded before any
        // test body runs.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        AppNativePurchaseAndroid.PurchaseEnd();
    }

    private static SkuDetails product(String id, String type, String price) throws Exception {
        // Only the fields the code under test reads are filled in: id, type, formatted price and
        // currency code.
        return new SkuDetails(new JSONObject().put("productId", id).put("type", type).put("price", price)
                .put("price_currency_code", "JPY").toString());
    }

    private static Purchase purchase(String id, String token) throws Exception {
        // The order id is "GPA." plus the token, purchase state 0, and the signature "sig-" plus
        // the token. Each purchase is told apart only by its product id and token.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", id)
                .put("purchaseTime", BOUGHT).put("purchaseState", 0).put("purchaseToken", token).toString(), "sig-" + token);
    }

    @Test
    public void initConnectsAndEndReleases() {
        assertEquals("onPurchaseInitCallback 0", GameStandIn.told.get(0));
        // Init reports twice, 0 then 1, before any test step runs.
        assertEquals("onPurchaseInitCallback 1", GameStandIn.told.get(1));
        AppNativePurchaseAndroid.PurchaseEnd();
        // After PurchaseEnd the product list is gone, so even a registered product reads as not
        // entered.
        assertFalse(AppNativePurchaseAndroid.checkProductEntry("coin100"));
        // An unready client: nothing reaches the store.
        AppNativePurchaseAndroid.connect_Restore();
        AppNativePurchaseAndroid.connect_ConsumePurchase();
        AppNativePurchaseAndroid.connect_SubsReceipt("monthly", BOUGHT, false, 3);
        // Each request fails at once on an ended client; the indexes 2 to 4 show the three
        // callbacks arrive in call order, with no looper run.
        assertEquals("onRestoreEndCallback -1", GameStandIn.told.get(2));
        assertEquals("onConsumePurchaseEndCallback -1", GameStandIn.told.get(3));
        // The subscription check fails with -3, an empty product field, and then echoes the
        // request id 3 and the false flag.
        assertEquals("onGetSubsValidTimeEndCallback -3  3 false", GameStandIn.told.get(4));
    }

    @Test
    public void productInfoAndRestoreReadPricesAndOwnedPurchases() throws Exception {
        // The store already owns premium before the info request, so the info query must pick up
        // owned purchases as well as prices.
        BillingClient.addPurchase(purchase("premium", "tok1"));
        AppNativePurchaseAndroid.connect_GetProductInfo();
        assertEquals("onGetInfoEndCallback 0", Host.until("onGetInfoEndCallback"));
        assertEquals("¥120", AppNativePurchaseAndroid.getPrice("coin100"));
        assertEquals("¥300", AppNativePurchaseAndroid.getPrice("monthly"));
        assertTrue(AppNativePurchaseAndroid.checkProductEntry("monthly"));
        assertTrue(AppNativePurchaseAndroid.isPurchased("premium"));
        assertEquals(BOUGHT, AppNativePurchaseAndroid.getPurchaseTime("premium"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("coin100"));
        // A product with no purchase reports -1 as its purchase time.
        assertEquals(-1, AppNativePurchaseAndroid.getPurchaseTime("coin100"));
        assertEquals("monthly", AppNativePurchaseAndroid.getSubsProductID());
        AppNativePurchaseAndroid.setItemName("premium", "プレミアム");
        // Item names are kept by the app itself and are not read from the store.
        assertEquals("プレミアム", AppNativePurchaseAndroid.getItemName("premium"));

        AppNativePurchaseAndroid.connect_Restore();
        assertEquals("onRestoreEndCallback 0", Host.until("onRestoreEndCallback"));
        assertTrue(AppNativePurchaseAndroid.isPurchased("premium"));
    }

    @Test
    public void anUnpaidPurchaseAttemptFails() throws Exception {
        AppNativePurchaseAndroid.connect_Purchase("coin100");
        assertEquals("onPurchaseEndCallback -1  0 0", Host.until("onPurchaseEndCallback"));

        AppNativePurchaseAndroid.connect_GetProductInfo();
        Host.until("onGetInfoEndCallback");
        GameStandIn.told.clear();
        AppNativePurchaseAndroid.connect_Purchase("coin100");
        assertEquals("onPurchaseEndCallback -1  0 0", Host.until("onPurchaseEndCallback"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("coin100"));

        // A subscription is bought through the same purchase flow.
        GameStandIn.told.clear();
        AppNativePurchaseAndroid.connect_SubsPurchase("monthly");
        assertEquals("onPurchaseEndCallback -1  0 0", Host.until("onPurchaseEndCallback"));
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheUnreachableReceiptCheck() throws Exception {
        AppNativePurchaseAndroid.connect_GetProductInfo();
        Host.until("onGetInfoEndCallback");
        Purchase paid = purchase("coin100", "tok2");
        BillingClient.completeNextPurchaseFlow(paid);
        AppNativePurchaseAndroid.connect_Purchase("coin100");
        assertEquals("onPurchaseEndCallback -1  0 0", Host.until("onPurchaseEndCallback"));
        // A purchase refused by the receipt check is neither acknowledged nor recorded as bought.
        assertFalse(paid.isAcknowledged());
        assertFalse(AppNativePurchaseAndroid.isPurchased("coin100"));
    }

    @Test
    public void consumeUsesUpOwnedItems() throws Exception {
        BillingClient.addPurchase(purchase("coin100", "tok3"));
        // The owned coin100 is consumed, so a later info query no longer finds it owned.
        AppNativePurchaseAndroid.connect_ConsumePurchase();
        assertEquals("onConsumePurchaseEndCallback 0", Host.until("onConsumePurchaseEndCallback"));
        AppNativePurchaseAndroid.connect_GetProductInfo();
        Host.until("onGetInfoEndCallback");
        assertFalse(AppNativePurchaseAndroid.isPurchased("coin100"));
    }

    @Test
    public void subscriptionValidityFromTheStoreAndItsApiCheck() throws Exception {
        BillingClient.addPurchase(purchase("monthly", "tok4"));
        // Ten days after the purchase time.
        long now = BOUGHT + 10 * 86400000L;
        AppNativePurchaseAndroid.connect_SubsReceipt("monthly", now, false, 7);
        // The result reads product/purchase time/valid until/0, then the request id and flag.
        // Valid until is one day past now: BOUGHT + 10 days + 1 day.
        assertEquals("onGetSubsValidTimeEndCallback 0 monthly/" + BOUGHT + "/" + (now + 86400000L) + "/0 7 false",
                Host.until("onGetSubsValidTimeEndCallback"));

        // The API check needs credentials that are not shipped here: it fails.
        GameStandIn.told.clear();
        AppNativePurchaseAndroid.connect_SubsReceipt("monthly", now, true, 8);
        assertEquals("onGetSubsValidTimeEndCallback -3  8 true", Host.until("onGetSubsValidTimeEndCallback"));
    }

    @Test
    public void aPurchaseThatPassedTheReceiptCheckIsAcknowledgedToldAndReported() throws Exception {
        AppNativePurchaseAndroid.connect_GetProductInfo();
        Host.until("onGetInfoEndCallback");
        AppNativePurchaseAndroid.setItemName("coin100", "コイン");
        Purchase paid = purchase("coin100", "tok5");
        BillingClient.addPurchase(paid);
        AppNativePurchaseAndroid.connect_Purchase("coin100");
        // The receipt server verified it: the purchase continues where the check lets it.
        InAppBillingBridge bridge = ReflectionHelpers.getStaticField(AppNativePurchaseAndroid.class, "_iabBridge");
        // Calling onSuccess stands in for the receipt server's answer, which lets the purchase go
        // on to acknowledge and report.
        new ReceiptCheckerBridge(paid, bridge).onSuccess();

        // Success reports 0, the product id, the purchase time and a trailing 0.
        assertEquals("onPurchaseEndCallback 0 coin100 " + BOUGHT + " 0", Host.until("onPurchaseEndCallback"));
        assertTrue(paid.isAcknowledged());
        assertTrue(AppNativePurchaseAndroid.isPurchased("coin100"));
        FirebaseAnalytics.LoggedEvent fir = MainichiComApplication.firAnalytics.events.get(MainichiComApplication.firAnalytics.events.size() - 1);
        assertEquals("ecommerce_purchase", fir.name);
        assertEquals("GPA.tok5", fir.params.getString(FirebaseAnalytics.Param.TRANSACTION_ID));
        // The value 120.0 comes from the formatted price "¥120" of the product registered in
        // setUp.
        assertEquals(120.0, fir.params.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        AppNativeGAAndroid.AndroidNativeDispatch();
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(MainichiComApplication.MainActivity).dispatched;
        // The event action is "purchase_" followed by the item name set above.
        assertEquals("purchase_コイン", hits.get(hits.size() - 1).get("&ea"));
        MobileAnalyticsManager ama = ReflectionHelpers.getStaticField(AppNativeAMAAndroid.class, "_mobileAnalytics");
        List<AnalyticsEvent> submitted = ama.getEventClient().submitted;
        assertEquals("coin100", submitted.get(submitted.size() - 1).getAttribute("_product_id"));
        // The analytics event carries the store's formatted price as it is, with the yen sign.
        assertEquals("¥120", submitted.get(submitted.size() - 1).getAttribute("_item_price_formatted"));
    }
}
