/*
 * Connects to the billing service through a BillingClient, fetches product prices and ownership in
 * batches, builds validity strings for subscription receipts, consumes owned items, and runs a
 * purchase through receipt checking, acknowledgement and, for subscriptions, a second server
 * check. Callers run initialize, then ready with a product map, then requestGetProductInfo per sku
 * type; requestPurchase only works for skus whose SkuDetails were cached by that fetch. A purchase
 * result enters at onPurchasesUpdated and moves stage by stage, each stage counting replies in
 * instance fields until its total is reached before starting the next. resetCounters clears that
 * shared counter state, and the single stored purchase callback is cleared once it has fired.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

/**
 * Implements all three listener interfaces so the billing client, the receipt bridges and the
 * acknowledge bridges report back to this one instance; its counter fields hold state for one
 * purchase flow at a time.
 */
public class InAppBillingBridge implements PurchasesUpdatedListener, ReceiptCheckerBridge.Listener, AcknowledgePurchaseBridge.Listener {
    /**
     * Uses AppNativePurchaseAndroid's simple name, so log lines from this class appear under that
     * class's tag.
     */
    private static final String TAG = AppNativePurchaseAndroid.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; it becomes true only when setup reports OK and is
     * cleared by initialize and release.
     */
    private static boolean mBillingSetup = false;

    /**
     * Codes passed to InitializeCallback: NON is sent at once when initialize starts, then SUCCESS
     * or FAILED once the connection answers.
     */
    private static final int PURCHASE_INIT_NON = 0;
    private static final int PURCHASE_INIT_SUCCESS = 1;
    private static final int PURCHASE_INIT_FAILED = 2;

    /**
     * Maps each sku type to the exclusive end index of its products in product_list; with 3 inapp
     * and 2 subs products it holds inapp→3 and subs→5.
     */
    private static Map<String, Integer> product_list_sku_end_map = new HashMap<String, Integer>();
    /**
     * Sentinel telling requestGetProductInfo to rebuild product_list before batching.
     */
    private static final int PRODUCT_LIST_RESET				= -1;
    /**
     * Total number of products in the current fetch cycle, set to product_list.size() after a
     * rebuild; batching is finished once product_list_index reaches it.
     */
    private int product_list_rest = PRODUCT_LIST_RESET;
    /**
     * Position in product_list where the next batch of sku ids starts.
     */
    private int product_list_index = 0;
    private BillingClient billingClient = null;

    private PurchaseResultCallback purchaseResultCallback = null;

    /**
     * SkuDetails cached by sku across every batch; requestPurchase and the price update read from
     * here, and only clearMap empties it.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Number of OK consume replies in the current requestConsumeExec run, compared against that
     * run's purchase count.
     */
    private int consumedCount = 0;

    // 購入レシートの承認依頼
    private int acknowledgeFlowMax = 0;    // 承認を依頼する数
    private int acknowledgeFlowCount = 0;    // 承認の応答を受けた数
    /**
     * Keyed by sku, so two purchases of the same sku in one update keep only the last one.
     */
    private Map<String, PurchaseInfo> acknowledgePurchases = new HashMap<>();    // 承認依頼対象の購入

    // レシートを検証する数
    private int receiptCheckFlowMax = 0;    // レシート検証する数
    private int receiptCheckFlowCount = 0;    // レシート検証した数

    // 購入履歴
    private int purchaseHistoryFlowCount = 0;
    /**
     * History records from both the inapp and subs queries in one map keyed by sku; a sku present
     * in both keeps the record from whichever reply came last.
     */
    private Map<String, PurchaseHistoryRecord> purchaseHistoryRecords = new HashMap<>();

    // サブスク更新のレシート
    private StringBuffer subsreceiptValidFormats = new StringBuffer();
    /**
     * Also counts successful re-checks in the purchase flow, so requestSubsReceipt and that flow
     * write the same fields.
     */
    private int subsreceiptValided = 0;    // 検証済みの数
    private int subsreceiptFialedValidation = 0;
    /**
     * Subscription purchases waiting for the history-based re-check after acknowledgement; its
     * size is the total that checkAllRequestCompleted waits for.
     */
    private Map<String, Purchase> subsreceiptValidates = new HashMap<>();

    /**
     * Map supplied by ready; the price fetch writes updated PurchaseData back into it.
     */
    private Map<String, PurchaseData> product_map = null;
    /**
     * Products in request order, all inapp products first and then all subs products.
     */
    private ArrayList<PurchaseData> product_list = new ArrayList<PurchaseData>();

    interface InitializeCallback {
        void onInitializeEnd(int result);
    }

    /**
     * Reports NON, clears all flow state and builds a new client with this object as purchase
     * listener; if that client already reports ready, no further callback is made.
     */
    public void initialize (@NonNull final InitializeCallback callback) {
        // Callers therefore get the callback at least twice, once here and once from the
        // connection listener.
        callback.onInitializeEnd(PURCHASE_INIT_NON);

        // 変数初期化
        resetCounters();
        product_list.clear();
        mBillingSetup = false;

        // BillingClientインスタンス取得
        billingClient = BillingClient
                .newBuilder(MainichiComApplication.MainActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Starts the connection only when the client is not yet ready.
        if (!billingClient.isReady()) {
            // BillingClientの接続を開始
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Logger.v(TAG, "call MyBillingImpl.onBillingSetupFinished");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The flag is set before the callback so code run from the callback sees
                        // isBillingSetup() as true.
                        mBillingSetup = true;
                        callback.onInitializeEnd(PURCHASE_INIT_SUCCESS);
                    } else {
                        callback.onInitializeEnd(PURCHASE_INIT_FAILED);
                    }
                }
                // A later disconnect also reports FAILED through the same callback, while
                // mBillingSetup keeps whatever value it had.
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.v(TAG, "call MyBillingImpl.onBillingServiceDisconnected");
                    // サービスから切断された
                    callback.onInitializeEnd(PURCHASE_INIT_FAILED);
                }
            });
        }
    }


    /**
     * Ends the connection and drops the client; methods that use billingClient depend on
     * initialize running again after this.
     */
    public void release() {

        if (billingClient != null) {
            billingClient.endConnection();
        }

        product_list.clear();
        billingClient = null;
        mBillingSetup = false;
    }


    // GP上の商品チェック開始
    public void ready(@NonNull Map<String, PurchaseData> product_map) {

        // 念の為に初期化
        clearMap();
        // Index back to 0 and remaining count back to the sentinel, so the next
        // requestGetProductInfo rebuilds product_list from the new map.
        resetProductList();

        // The map is held by reference, so price and ownership updates from the fetch show up in
        // the caller's map.
        this.product_map = product_map;
    }

    // インターフェース
    interface GetProductCallback {

        /**
         * Receives 0 when every product has been processed and -1 on setup failure, exception or a
         * failed query.
         */
        void onEndCallback(int result);
        /**
         * Called with the finished sku type and true when that type's batches are done but
         * products of the other type remain, so the caller can issue the next request.
         */
        void onRetryExec(String skuType, boolean isEndSkuType);
    }

    // 全product更新終了まで、商品情報・レシート情報の取得を行なう
    void requestGetProductInfo(String skuType, @NonNull final GetProductCallback callback)
    {

        // Product queries need the connection established in initialize.
        if (!isBillingSetup()) {
            // Billing APIのセットアップに失敗しているので商品取得自体に失敗
            callback.onEndCallback(-1);
            return;
        }

        // リクエスト用のIDリスト
        List<String> skuList = new ArrayList<String>();

        try {
            // The list is rebuilt only at the start of a cycle; later calls in the cycle keep the
            // list and continue from product_list_index.
            if ( product_list_rest == PRODUCT_LIST_RESET ) {
                product_list.clear();
                product_list_sku_end_map.clear();

                // inapp、subsの順に並べる
                for( final String inappType: new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}){
                    // Each map key is visited once per type pass, and the test places it in
                    // exactly one pass: subs ids in the subs pass, all others in the inapp pass; a
                    // map of {a, s1} with s1 a subs id yields the list [a, s1].
                    for (String productID : product_map.keySet()) {
                        if (inappType.equals(BillingClient.SkuType.INAPP) && !AppNativePurchaseAndroid.isSubsProductID(productID)
                                || (inappType.equals(BillingClient.SkuType.SUBS) && AppNativePurchaseAndroid.isSubsProductID(productID))) {
                            PurchaseData data = product_map.get(productID);

                            product_list.add(data);
                        }
                    }
                    // Records the list size after each pass as that type's end index, e.g. inapp→1
                    // and subs→2 for the example above.
                    product_list_sku_end_map.put(inappType, product_list.size());
                }

                // 適用範囲を指定
                product_list_rest = product_list.size();
                product_list_index = 0;
            }


            //現在のproduct_list_indexから最大20個を追加

            if(product_list_sku_end_map.containsKey(skuType)){
                // An sku type not recorded in the map leaves skuList empty, and the empty query is
                // still sent.
                Integer end = product_list_sku_end_map.get(skuType);
                if (end != null) {

                    Logger.d("billing", String.format(Locale.US, "product_list.size: %d, product_list_index: %d, product_list_rest: %d",
                            product_list.size(), product_list_index, product_list_rest));
                    int	get_num = 0;	// 今回回す数
                    // Collects ids from the current index up to this type's end; for 45 inapp
                    // products, calls take indexes 0–19, 20–39 and 40–44, leaving the index at 20,
                    // 40 and then 45.
                    while (product_list_index < end)
                    {
                        PurchaseData data = product_list.get(product_list_index);

                        // Empty product ids are skipped: the index still advances but they do not
                        // count toward the batch of 20.
                        if (!data.productID.equals(""))
                        {
                            skuList.add(data.productID);

                            // 追加
                            ++get_num;
                            Logger.d("billing", String.format(Locale.US, "addSkuList[ %d ] = %s", product_list_index, data.productID));

                            // 一度に20個
                            if (get_num >= 20)
                            {
                                // The index is advanced here because break skips the increment at
                                // the bottom of the loop.
                                ++product_list_index;
                                break;
                            }
                        }
                        ++product_list_index;
                    }
                }
            }

        } catch (Exception e) {
            Logger.d("Activity", "Error Execute");
            e.printStackTrace();
            // A missing map (ready not called) or a null entry throws here and ends the request
            // with -1 without resetting the cycle.
            callback.onEndCallback(-1);
            return;
        }

        // 1回のリクエストで最大20個分を問い合わせ、結果を受けてから次を処理する
        Logger.d("billing", "requestProductInfo() start");
        // The next batch is requested only after this one's reply arrives, from inside the reply
        // handler.
        requestProductInfo(skuList, skuType, callback);
    }


    // 商品情報の取得
    private void requestProductInfo(List<String> skuList, final String skuType,  @NonNull final GetProductCallback callback)
    {
        // SkuDetailsParamsのBuilderを用意
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        // SkuDetailsParamsのbuilderに、skuListとprouductTypeをセットして、ビルダークラスで設定
        params.setSkusList(skuList).setType(skuType);

        // サーバーに商品情報を取得リクエストする
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                // Runs on the billing library's callback after the async details query.
                int responseCode = billingResult.getResponseCode();

                // The do-while(true) acts as a breakable block: every break falls through to the
                // failure path after the loop, while success returns from inside.
                do {
                    // 正常に情報が戻って来なかった
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        break;
                    }

                    Logger.d("billing", "Query inventory getInfo was successful.");

                    // 購入済み情報の取得
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

                    // Owned purchases for the same sku type are read synchronously, and a failed
                    // read fails the whole batch.
                    int checkCode = purchasesResult.getResponseCode();
                    if (checkCode != BillingClient.BillingResponseCode.OK) {
                        // エラー
                        break;
                    }

                    // 商品情報リストの登録
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Details accumulate in the shared cache, so products from earlier batches
                        // stay available to requestPurchase.
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }

                    // 購入履歴情報リストの登録
                    java.util.Map<String, Purchase> purchasedMap = new HashMap<>();
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        // Keyed by sku, so a later purchase of the same sku replaces an earlier
                        // one.
                        purchasedMap.put(purchase.getSku(), purchase);
                    }

                    try {
                        // Walks the whole product_list, not just this batch; the type check and
                        // the cache lookup limit updates to products of this type whose details
                        // have arrived so far.
                        for (int i = 0; i < product_list.size(); ++i) {
                            PurchaseData data = product_list.get(i);
                            String pid = data.productID;

                            if (!pid.equals(""))
                            {
                                SkuDetails skuDetails = getSkuDetails(pid);
                                if (skuDetails != null) {
                                    if (skuDetails.getType().equals(skuType)) {
                                        if (purchasedMap.containsKey(pid)) {
                                            // 購入済
                                            Purchase purchase = purchasedMap.get(pid);
                                            if (purchase != null) {
                                                // Only the PURCHASED state counts as owned; any
                                                // other state clears ownership and purchase time.
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                    // 購入済(消費とかされてないもの)
                                                    data.isPurchased = true;
                                                    data.purchaseTime = purchase.getPurchaseTime();
                                                } else {
                                                    data.isPurchased = false;
                                                    data.purchaseTime = 0;
                                                }
                                            }
                                        } else {
                                            data.isPurchased = false;
                                            data.purchaseTime = 0;
                                        }

                                        String priceStr = skuDetails.getPrice();
                                        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();

                                        // Keeps only digits and dots before parsing, so "¥1,200"
                                        // becomes 1200.0 and "$0.99" becomes 0.99; a string with
                                        // no digits throws and is caught below.
                                        data.price = Double.parseDouble(priceStr.replaceAll("[^0-9.]",""));
                                        data.priceStr = priceStr;
                                        data.priceCurrencyCode = priceCurrencyCode;

                                        Logger.d("billing", String.format(Locale.US, "product_list set[ %d ] = %s, price: %g (%s) -> curCode: %s, purchased: %b",
                                                i, pid, data.price, data.priceStr, data.priceCurrencyCode, data.isPurchased));

                                        // Writes the updated entry back into the caller's map
                                        // under its product id.
                                        product_map.put(pid, data);
                                    }
                                }
                            }
                        }

                        // 全登録プロダクトのgetProductInfo処理完了まで再リクエスト
                        if (product_list_index < product_list_rest) {
                            // Products remain, so either this type is finished or another batch of
                            // the same type is needed.
                            Integer end = product_list_sku_end_map.get(skuType);
                            // True when the index has reached this type's end; with inapp ending
                            // at 3 and a total of 5, index 3 after an inapp batch sends
                            // onRetryExec("inapp", true).
                            boolean isEndSkuType = (end==null || product_list_index == end);
                            // このskuTypeの終端に達した
                            if ( isEndSkuType ) {
                                callback.onRetryExec(skuType, isEndSkuType);
                                return;
                            }
                            // Same type has more products, so the next batch of up to 20 is
                            // requested recursively.
                            requestGetProductInfo(skuType, callback);
                        } else {
                            // 終わったよ
                            resetProductList();
                            // Index equals the total, so the cycle is reset before reporting 0;
                            // with no subs products, the inapp end equals the total and the subs
                            // type is never queried.
                            callback.onEndCallback(0);
                        }
                        return;
                    } catch (Exception e) {
                        Logger.d("Activity", "Error Execute");
                        e.printStackTrace();
                        break;
                    }
                } while (true);

                // Any failed query or exception resets the cycle so a retry starts by rebuilding
                // the list.
                resetProductList();
                callback.onEndCallback(-1);
            }
        });
    }

    // インターフェース
    interface CheckReceiptCallback {

        /**
         * formats carries comma-separated "id/start/expiry/autoResume" entries; execApi tells
         * whether the final count was reached from a server check reply.
         */
        void onFinishedCallback(String formats, boolean execApi);
        /**
         * Receives -3 when the queries fail or when any server check failed.
         */
        void onFailedCallback(int errorCode);
    }

    // サブスクリプションのレシートの取得
    void requestSubsReceipt(
            @NonNull final Map<String, PurchaseData> product_map,
            String exec_product_ids,
            final Map<String, PurchaseHistoryRecord> purchaseRecords,
            final long currentTimeMillis,
            final boolean isApiCheck,
            @NonNull final CheckReceiptCallback callback)
    {
        // product_mapから指定されたproductIDだけ処理する。

        List<String> skuList = new ArrayList<String>();
        // Ids come as one comma-separated string; ids missing from product_map are left out of the
        // query but still count toward the completion total.
        final String[] product_ids = exec_product_ids.split(",");

        for (String productID : product_ids) {
            // Both the key check and the null check guard the lookup before the id is added to the
            // query.
            if ( product_map.containsKey(productID) ) {
                PurchaseData data = product_map.get(productID);
                if (data != null) {
                    skuList.add(data.productID);
                }
            }
        }
        // SkuDetailsParamsのBuilderを用意
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        // SkuDetailsParamsのbuilderに、skuListとprouductTypeをセットして、ビルダークラスで設定
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // サーバーに商品情報を取得リクエストする
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                // Reply to the subs details query; the same do-while break pattern routes failures
                // to -3.
                int responseCode = billingResult.getResponseCode();

                do {
                    // 正常に情報が戻って来なかった
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        break;
                    }
                    Logger.d("billing", "Query inventory getInfo was successful.");

                    // Owned subscriptions are read synchronously inside the callback.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    int checkCode = purchasesResult.getResponseCode();
                    if (checkCode != BillingClient.BillingResponseCode.OK) {
                        break;
                    }

                    // 商品情報リストの登録
                    java.util.Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                    // This local map shadows the field, so subscription details fetched here never
                    // enter the purchase cache.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }

                    // 購入履歴情報リストの登録
                    java.util.Map<String, Purchase> purchasedMap = new HashMap<>();
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        purchasedMap.put(purchase.getSku(), purchase);
                    }

                    // The string and both counters are cleared before counting, since
                    // checkCallSubsReceipt compares them with this call's id count.
                    subsreceiptValidFormats.delete(0, subsreceiptValidFormats.length());
                    subsreceiptValided = 0;
                    subsreceiptFialedValidation = 0;

                    for (final String productID : product_ids) {
                        // An id with neither details nor a history record counts as done without
                        // adding any entry to the string.
                        if (!skuDetailsMap.containsKey(productID) && !purchaseRecords.containsKey(productID)) {
                            // 商品情報も購入履歴もないものは検証済みとして数える
                            ++subsreceiptValided;
                        } else {
                            String requestToken = null;
                            // Ownership starts from the current purchase list and may be changed
                            // by the purchase state or by the history fallback.
                            boolean isPurchased = purchasedMap.containsKey(productID);
                            long purchaseTimeMillis = 0;
                            if (isPurchased) {
                                Purchase purchase = purchasedMap.get(productID);
                                if (purchase != null) {
                                    // A non-PURCHASED purchase is treated as not owned, but its
                                    // time and token are still taken.
                                    if ( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED ) {
                                        isPurchased = false;
                                    }
                                    purchaseTimeMillis = purchase.getPurchaseTime();
                                    requestToken = purchase.getPurchaseToken();
                                } else {
                                    isPurchased = false;
                                }
                            } else {
                                // Only in API mode does a history record count as ownership,
                                // supplying the token for the server check.
                                if ( isApiCheck && purchaseRecords.containsKey(productID) ) {
                                    // 購入履歴から
                                    PurchaseHistoryRecord historyRecord = purchaseRecords.get(productID);
                                    if (historyRecord != null) {
                                        purchaseTimeMillis = historyRecord.getPurchaseTime();
                                        requestToken = historyRecord.getPurchaseToken();
                                        isPurchased = true;
                                    }
                                }
                            }

                            long startTimeMillis;
                            long expiryTimeMillis;
                            long autoResumeTimeMillis = 0;

                            // Owned ids get either a server check or a locally built validity
                            // window; others get an expired window.
                            if (isPurchased) {
                                if (isApiCheck) {
                                    // The server check is asynchronous; its reply adds the entry
                                    // or counts a failure and then re-runs the completion check
                                    // with execApi true.
                                    GPD_APIBridge.getInstance().requestCheckSubs(MainichiComApplication.MainActivity_Context.getPackageName(),
                                            productID, requestToken,
                                            new GPD_APIBridge.CheckSubsReceiptListener() {
                                                @Override
                                                public void onSuccess(APISubsResult result) {
                                                    // Uses the start, expiry and auto-resume times
                                                    // returned by the server check.
                                                    addSubsValidFormats(productID, result.startTimeMillis, result.expiryTimeMillis, result.autoResumeTimeMillis);

                                                    checkCallSubsReceipt(product_ids, true, callback);
                                                }

                                                @Override
                                                public void onFailure() {
                                                    ++subsreceiptFialedValidation;

                                                    checkCallSubsReceipt(product_ids, true, callback);
                                                }
                                            });

                                    // Skips the local entry, since the server reply will add or
                                    // fail this id.
                                    continue;
                                }
                                // 購入時刻から現在の1日後まで有効
                                startTimeMillis = purchaseTimeMillis;
                                // Valid from purchase until one day after now; with
                                // currentTimeMillis 1,000,000,000 the expiry is 1,086,400,000.
                                expiryTimeMillis = currentTimeMillis + 24L*60*60*1000;
                            } else {
                                // 期限切れ扱い(2日前から1日前まで)
                                startTimeMillis = currentTimeMillis - 2L*24*60*60*1000;
                                // One day is 86,400,000 ms, so the window runs from now minus
                                // 172,800,000 to now minus 86,400,000, which is already expired.
                                expiryTimeMillis = currentTimeMillis - 24L*60*60*1000;
                            }

                            // Locally built entries pass 0 as the auto-resume time.
                            addSubsValidFormats(productID, startTimeMillis, expiryTimeMillis, autoResumeTimeMillis);
                        }
                    }

                    // With server checks pending the total falls short and nothing is sent here;
                    // e.g. 3 ids with 1 counted locally and 2 pending give 1 < 3, and the last
                    // server reply sends the result.
                    checkCallSubsReceipt(product_ids, false, callback);
                    return;
                } while (true);

                // A failed details query or purchase read reports -3.
                callback.onFailedCallback(-3);
            }
        });
    }

    /**
     * Sends a result once validated plus failed reaches the id count: the built string when
     * nothing failed, otherwise -3.
     */
    private void checkCallSubsReceipt(
            String[] product_ids,
            boolean execApi,
            @NonNull CheckReceiptCallback callback)
    {
        if ( (subsreceiptValided + subsreceiptFialedValidation) >= product_ids.length ) {
            if (subsreceiptFialedValidation == 0) {
                callback.onFinishedCallback(subsreceiptValidFormats.toString(), execApi);
            } else {
                callback.onFailedCallback(-3);
            }
        }
    }

    /**
     * Appends one "id/start/expiry/autoResume" entry, comma-separated after the first, e.g.
     * "sub1/100/200/0,sub2/150/250/0", and counts that id as validated.
     */
    private void addSubsValidFormats(
            String productID,
            long startTimeMillis,
            long expiryTimeMillis,
            long autoResumeTimeMillis)
    {
        if (subsreceiptValidFormats.length() > 0) {
            subsreceiptValidFormats.append(",");
        }

        ++subsreceiptValided;
        subsreceiptValidFormats.append(
                String.format(Locale.US, "%s/%d/%d/%d",
                        productID, startTimeMillis,
                        expiryTimeMillis,
                        autoResumeTimeMillis
                ));
    }

    /**
     * Puts the cycle back to its start so the next requestGetProductInfo rebuilds the list.
     */
    private void resetProductList() {
        product_list_index = 0;						// Product Listのインデックス
        product_list_rest = PRODUCT_LIST_RESET;		// Product Listの残り
    }


    // 購入処理(商品購入のリクエストを実行)
    void requestPurchase(String productID, @NonNull final PurchaseResultCallback purchaseResultCallback) {

        //用意した商品詳細を取得
        SkuDetails skuDetails = getSkuDetails(productID);

        // Without cached details the purchase cannot start; the failure goes to the passed
        // callback, not the stored one, and flow counters are cleared.
        if (skuDetails == null) {
            // 対象の商品が見つからなかったので購入失敗
            purchaseResultCallback.onPurchaseFailed();
            resetCounters();
            return;
        }
        // Stored so the result from the asynchronous flow stages can be delivered once.
        this.purchaseResultCallback = purchaseResultCallback;

        // 購入処理
        BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
        p.setSkuDetails(skuDetails);

        BillingFlowParams params = p.build();
        // The outcome arrives in onPurchasesUpdated, since this object is the client's purchases
        // listener.
        billingClient.launchBillingFlow(MainichiComApplication.MainActivity, params);
    }

    /**
     * Returns the cached details or null when the sku was never fetched or clearMap ran.
     */
    private SkuDetails getSkuDetails(String productID) {
        if ( !skuDetailsMap.containsKey(productID) ) {
            return null;
        }
        return skuDetailsMap.get(productID);
    }

    // インターフェース
    interface PurchaseCacheCallback {
        /**
         * Receives the shared record map itself, filled from both history replies.
         */
        void onCacheFinished(Map<String, PurchaseHistoryRecord> purchaseRecords);
    }

    /**
     * Runs the inapp and subs history queries in parallel; the callback fires after the second
     * reply, in whichever order they arrive.
     */
    void clearGooglePlayStoreBillingCacheIfPossible(@NonNull PurchaseCacheCallback callback) {
        // Map and reply count are cleared before the queries so a new call starts from zero
        // replies.
        purchaseHistoryRecords.clear();
        purchaseHistoryFlowCount = 0;

        billingClient
                .queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                setHistoryRecordsAndCheckCall(billingResult, list, callback);
                            }
                        }
                );

        billingClient
                .queryPurchaseHistoryAsync(
                        BillingClient.SkuType.SUBS,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                setHistoryRecordsAndCheckCall(billingResult, list, callback);
                            }
                        }
                );
    }

    /**
     * A non-OK reply adds no records but still counts as one of the two replies, so the callback
     * fires even when a query fails.
     */
    private void setHistoryRecordsAndCheckCall (
            BillingResult billingResult,
            List<PurchaseHistoryRecord> list,
            PurchaseCacheCallback callback)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                purchaseHistoryRecords.put(purchaseHistoryRecord.getSku(), purchaseHistoryRecord);
            }
        }
        // Counts replies of either type; the second one triggers the callback.
        ++purchaseHistoryFlowCount;
        // inapp、subsの両方の応答が揃ったら通知
        if (purchaseHistoryFlowCount >= 2) {
            // The counter is reset after notifying so the next call can again wait for two
            // replies.
            callback.onCacheFinished(purchaseHistoryRecords);
            purchaseHistoryFlowCount = 0;
        }
    }

    // インターフェース
    private interface InnerProductConsumeCallback {
        /**
         * Private variant used to chain the inapp and subs consume steps.
         */
        void onConsumeEnd(int result);
    }

    /**
     * Receives 0 when both types were consumed or had nothing to consume, otherwise -1.
     */
    interface ProductConsumeCallback {
        void onConsumeEnd(int result);
    }

    // inapp、subsの順に消費
    void requestConsume(@NonNull ProductConsumeCallback callback) {

        // Inapp items are consumed first; the subs step runs only if the inapp step reported 0.
        requestConsumeExec(BillingClient.SkuType.INAPP, new InnerProductConsumeCallback() {
            @Override
            public void onConsumeEnd(int result) {
                if (result == 0) {
                    requestConsumeExec(BillingClient.SkuType.SUBS, new InnerProductConsumeCallback() {
                        @Override
                        public void onConsumeEnd(int result) {
                            if (result == 0) {
                                callback.onConsumeEnd(0);
                            } else {
                                callback.onConsumeEnd(-1);
                            }
                        }
                    });
                } else {
                    callback.onConsumeEnd(-1);
                }
            }
        });
    }

    // 消費実行
    private void requestConsumeExec(String skuType, @NonNull InnerProductConsumeCallback callback) {
        //未消費リストを取得
        List<Purchase> purchases = billingClient.queryPurchases(skuType).getPurchasesList();
        // The count is fixed before the asynchronous consumes so each reply can be compared
        // against it.
        final int listSize = purchases.size();			// 必要消費数を保存
        // resetCounters clears every flow counter and map, not only consumedCount.
        resetCounters();		// ここで消費カウンタ系の初期化

        // With nothing to consume the step succeeds at once.
        if (listSize == 0) {
            // 消費対象なし
            callback.onConsumeEnd(0);
            return;
        }

        //消費処理
        for (Purchase purchase : purchases) {
            // One consume request per purchase token, all sent without waiting for replies.
            ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());

            billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.d(TAG, "消費完了 -> " + purchaseToken);

                        // Each OK reply adds one; with 3 purchases the third OK reply reports 0.
                        ++consumedCount;

                        if (consumedCount >= listSize) {
                            // 全消費完了した場合
                            resetCounters();	// カウンタリセット(初期化)
                            callback.onConsumeEnd(0);
                        }
                    } else {
                        // 消費中にエラー発生
                        resetCounters();	// カウンタリセット(初期化)
                        // The first error reports -1 right away and resets the counters.
                        callback.onConsumeEnd(-1);
                    }
                }
            });
        }
    }

    // インタフェース
    interface PurchaseResultCallback {

        // 購入処理成功
        void onPurchaseFinished(Purchase purchase, long startTimeMillis, long expiryTimeMillis);

        // 購入処理失敗
        void onPurchaseFailed();
    }

    /**
     * Entry point for purchase results; it starts one receipt check per purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Logger.v(TAG, "call MyBillingImpl.onPurchasesUpdated");

        final int responseCode = billingResult.getResponseCode();

        // A null list or any non-OK code, including a user cancel, ends the flow as a failure.
        if (purchases == null || responseCode != BillingClient.BillingResponseCode.OK) {
            // 購入処理をキャンセル
            callOnPurchaseFailed();
            resetCounters();
            return;
        }

        // Counters are cleared before counting this update's purchases.
        resetCounters();

        for (final Purchase purchase : purchases) {
            // 購入ごとにレシート検証を開始
            receiptCheckFlowMax++;
            // The bridge is handed this object as listener, so check results come back through the
            // onReceipt methods.
            ReceiptChecker.begin(purchase.getSku(), purchase, new ReceiptCheckerBridge(purchase, this));
        } // for loop
    }

    /**
     * Fires the stored callback at most once and then drops it; later calls do nothing until
     * requestPurchase stores a new one.
     */
    private void callOnPurchaseFinished(Purchase purchase, long startTimeMillis, long expiryTimeMillis) {
        if ( purchaseResultCallback != null ) {
            purchaseResultCallback.onPurchaseFinished(purchase, startTimeMillis, expiryTimeMillis);
            purchaseResultCallback = null;
        }
    }

    /**
     * Same one-shot rule as callOnPurchaseFinished, for the failure path.
     */
    private void callOnPurchaseFailed () {
        if ( purchaseResultCallback != null ) {
            purchaseResultCallback.onPurchaseFailed();
            purchaseResultCallback = null;
        }
    }

    /**
     * Counts the reply and queues the purchase for acknowledgement under its sku.
     */
    @Override
    public void onReceiptSuccess(Purchase purchase) {
        receiptCheckFlowCount++;

        acknowledgePurchases.put(
                purchase.getSku(),
                new PurchaseInfo(purchase)
        );

        checkRequestAcknowledge();
    }
    /**
     * Counts the reply without queueing, so this purchase is never acknowledged; if nothing gets
     * queued, allRequestAcknowledge reports failure.
     */
    @Override
    public void onReceiptFailure(Purchase purchase, String content) {
        receiptCheckFlowCount++;
        checkRequestAcknowledge();
    }

    /**
     * An error reply is queued for acknowledgement just as a success is.
     */
    @Override
    public void onReceiptError(Purchase purchase, String errorStr) {
        receiptCheckFlowCount++;
        acknowledgePurchases.put(
                purchase.getSku(),
                new PurchaseInfo(purchase)
        );
        checkRequestAcknowledge();
    }

    /**
     * Each acknowledgement reply either finishes the flow, fails it, or for a subscription waits
     * for the later re-check.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult, String productID) {

        boolean result = false;
        ++acknowledgeFlowCount;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            result = true;
            Logger.v(TAG, "購入承認完了");
        } else {
            result = false;
        }

        // A reply for an sku that was never queued fails the flow.
        if (acknowledgePurchases.containsKey(productID)) {
            PurchaseInfo purchaseInfo = acknowledgePurchases.get(productID);

            // A non-subscription success finishes at once, a subscription success waits for the
            // re-check, and any failure fails the flow.
            if (purchaseInfo != null) {
                // サブスクの成功は再検証後に通知する
                if (!result
                        || !subsreceiptValidates.containsKey(productID)) {
                    if (result) {
                        callOnPurchaseFinished(
                                purchaseInfo.purchase,
                                purchaseInfo.startTimeMillis,
                                purchaseInfo.expiryTimeMillis
                        );
                    } else {
                        // 途中の処理で失敗
                        callOnPurchaseFailed();
                    }
                }
            } else {
                callOnPurchaseFailed();
            }
        } else {
            // 承認依頼していないproductIDのレスポンス
            callOnPurchaseFailed();
        }

        // Acts only after every requested acknowledgement has replied.
        if (acknowledgeFlowCount >= acknowledgeFlowMax) {
            // すべての承認待ち完了
            if (subsreceiptValidates.isEmpty()) {
                resetCounters();
            } else {

                // サブスクは購入履歴から取得したトークンでAPIによる再検証を行う
                billingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.SUBS,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                // A failed history query fails the flow.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    callOnPurchaseFailed();
                                    return;
                                }

                                // Keeps only records for subscriptions waiting for re-check.
                                List<PurchaseHistoryRecord> useableRecords = new ArrayList<>();
                                for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                                    if (subsreceiptValidates.containsKey(purchaseHistoryRecord.getSku())) {
                                        useableRecords.add(purchaseHistoryRecord);
                                    }
                                }
                                // Every pending subscription needs a history record; with 2
                                // pending and only 1 record found, the flow fails.
                                if (useableRecords.size() == subsreceiptValidates.size()) {

                                    for (PurchaseHistoryRecord record : useableRecords) {
                                        // The record's token, not the purchase's, is sent to the
                                        // server check.
                                        final PurchaseInfo purchaseInfo = acknowledgePurchases.get(record.getSku());

                                        if (purchaseInfo != null) {
                                            GPD_APIBridge.getInstance().requestCheckSubs(
                                                    MainichiComApplication.MainActivity_Context.getPackageName(),
                                                    record.getSku(), record.getPurchaseToken(),
                                                    new GPD_APIBridge.CheckSubsReceiptListener() {
                                                        @Override
                                                        public void onSuccess(APISubsResult result) {
                                                            // A reply with a linkedPurchaseToken counts as
                                                            // failed; otherwise its times are stored on the
                                                            // purchase info.
                                                            if (result.linkedPurchaseToken == null) {
                                                                purchaseInfo.set(result.startTimeMillis, result.expiryTimeMillis);
                                                                // 再チェック成功しました
                                                                ++subsreceiptValided;

                                                                // The successful reply hands its purchase info on,
                                                                // used if this reply completes the set.
                                                                checkAllRequestCompleted(purchaseInfo);
                                                            } else {
                                                                // linkedPurchaseTokenがあるレシートは失敗扱い
                                                                ++subsreceiptFialedValidation;

                                                                checkAllRequestCompleted(null);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                            ++subsreceiptFialedValidation;

                                                            checkAllRequestCompleted(null);
                                                        }
                                                    });
                                        } else {
                                            // A record without a queued purchase info counts as
                                            // failed.
                                            ++subsreceiptFialedValidation;

                                            checkAllRequestCompleted(null);
                                        }
                                    }
                                } else {
                                    callOnPurchaseFailed();
                                }
                            }
                        });


            }
        }
    }

    /**
     * Waits until every pending subscription has a result; with 2 pending, the first success
     * returns false and the second finishes the flow using its own purchase info.
     */
    private boolean checkAllRequestCompleted(PurchaseInfo purchaseInfo) {
        if ( (subsreceiptValided + subsreceiptFialedValidation) < subsreceiptValidates.size()) {
            return false;
        }

        // When the last reply is a failure its purchase info is null, but then the failure count
        // is above zero, so the finish branch is only reached with a non-null info.
        if (subsreceiptFialedValidation == 0) {
            // すべての処理完了
            callOnPurchaseFinished(
                    purchaseInfo.purchase,
                    purchaseInfo.startTimeMillis,
                    purchaseInfo.expiryTimeMillis
            );
        } else {
            callOnPurchaseFailed();
        }

        // Clears all flow state once the final result has been delivered.
        resetCounters();		// 全ての処理完了なのでカウンタリセット
        return true;
    }

    /**
     * Acts only after every receipt check started in onPurchasesUpdated has replied.
     */
    private void checkRequestAcknowledge() {
        if ( !(receiptCheckFlowCount >= receiptCheckFlowMax) ) return;

        Iterator<Map.Entry<String, PurchaseInfo>> itr
                = acknowledgePurchases.entrySet().iterator();

        // サブスクのみ再検証対象に登録
        while (itr.hasNext()) {
            PurchaseInfo purchaseInfo = itr.next().getValue();

            // Only subscription ids are registered for the re-check after acknowledgement.
            if (!AppNativePurchaseAndroid.isSubsProductID(purchaseInfo.purchase.getSku())) {
                continue;
            }

            subsreceiptValidates.put(purchaseInfo.purchase.getSku(), purchaseInfo.purchase);
        }

        // Then sends an acknowledgement for every queued purchase, subscriptions included.
        allRequestAcknowledge();
    }

    /**
     * Requests acknowledgement for each queued purchase and fails the flow when none was sent.
     */
    private void allRequestAcknowledge() {

        Iterator<Map.Entry<String, PurchaseInfo>> itr
                = acknowledgePurchases.entrySet().iterator();

        // Stays true unless at least one acknowledgement request goes out.
        boolean exceptionError = true;	// １つも承認依頼できなかった場合のエラー

        while (itr.hasNext()) {

            PurchaseInfo purchaseInfo = itr.next().getValue();

            // A purchase that is pending or already acknowledged sends no request.
            if (requestAcknowledge(purchaseInfo.purchase)) {
                exceptionError = false;
            }
        }

        // No request went out, for example when every queued purchase was already acknowledged, so
        // no reply will arrive and the flow fails here.
        if (exceptionError) {
            callOnPurchaseFailed();
            resetCounters();
        }
    }

    /**
     * Sends an acknowledgement only for a PURCHASED, unacknowledged purchase and returns whether
     * it did.
     */
    private boolean requestAcknowledge(Purchase purchase) {
        // 購入済みかつ未承認のものだけ承認を依頼する
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return false;
        if (purchase.isAcknowledged()) return false;


        // The expected reply count is raised before sending, so it includes this request when
        // replies are counted.
        ++acknowledgeFlowMax;

        AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
        params.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
        // The bridge carries the sku and this listener, so the reply reaches
        // onAcknowledgePurchaseResponse with the product id.
        billingClient.acknowledgePurchase(
                acknowledgePurchaseParams
                , new AcknowledgePurchaseBridge(purchase.getSku(), this)
        );

        return true;
    }

    /**
     * Clears the acknowledgement, receipt, re-check and consume counters and maps; the format
     * string, history records, product list and stored callback are left unchanged.
     */
    private void resetCounters() {
        acknowledgeFlowCount = 0;
        acknowledgeFlowMax = 0;
        acknowledgePurchases.clear();

        receiptCheckFlowMax = 0;
        receiptCheckFlowCount = 0;

        subsreceiptValidates.clear();
        subsreceiptValided    = 0;
        subsreceiptFialedValidation = 0;

        consumedCount = 0;
    }

    /**
     * Reflects only the result of the last setup reply, as kept by initialize and release.
     */
    boolean isBillingSetup() {
        return mBillingSetup;
    }

    /**
     * Linear search of product_list by id; returns null when the id is absent or the list was
     * cleared by initialize or release.
     */
    PurchaseData getPurchaseData(String productID) {

        for ( int i=0; i < product_list.size(); ++i)
        {
            PurchaseData	data = product_list.get(i);
            if ( data.productID.equals(productID) ) {
                return data;
            }
        }
        return null;
    }

    /**
     * Empties the details cache, so requestPurchase fails until products are fetched again.
     */
    void clearMap() {
        skuDetailsMap.clear();
    }
}
