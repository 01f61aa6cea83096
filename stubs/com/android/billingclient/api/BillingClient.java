// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR). It answers as the
// store would for a user who has paid for nothing: the catalogue and the purchases are empty, and a
// purchase flow ends as cancelled by the user. Only a test's own call to addProduct, addPurchase or
// completeNextPurchaseFlow gives it products or a purchase. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The store: products, owned purchases and the history of every purchase made.
    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final Map<String, Purchase> sHistory = new LinkedHashMap<>();
    private static final Map<String, Purchase> sNextFlowPurchase = new HashMap<>();

    /** For tests only: puts a product in the store's catalogue. */
    public static synchronized void addProduct(SkuDetails skuDetails) {
        sCatalogue.put(skuDetails.getSku(), skuDetails);
    }

    /** For tests only: gives the user a purchase they already own. */
    public static synchronized void addPurchase(Purchase purchase) {
        sOwned.put(purchase.getPurchaseToken(), purchase);
        sHistory.put(purchase.getSku(), purchase);
    }

    /** For tests only: the user pays in the next purchase flow of that product. */
    public static synchronized void completeNextPurchaseFlow(Purchase purchase) {
        sNextFlowPurchase.put(purchase.getSku(), purchase);
    }

    /** For tests only: empties the store. */
    public static synchronized void resetStore() {
        sCatalogue.clear();
        sOwned.clear();
        sHistory.clear();
        sNextFlowPurchase.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    private static String typeOf(String sku) {
        SkuDetails details = sCatalogue.get(sku);
        return details == null ? SkuType.INAPP : details.getType();
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        final int code;
        synchronized (BillingClient.class) {
            if (!mReady) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else {
                code = BillingResponseCode.OK;
                for (String sku : params.mSkus) {
                    SkuDetails details = sCatalogue.get(sku);
                    if (details != null && details.getType().equals(params.mType)) {
                        found.add(details);
                    }
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? found : null);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned.values()) {
                if (typeOf(purchase.getSku()).equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        final int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : sHistory.values()) {
                if (typeOf(purchase.getSku()).equals(skuType)) {
                    records.add(new PurchaseHistoryRecord(purchase));
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(code), code == BillingResponseCode.OK ? records : null);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final String sku = params.mSkuDetails.getSku();
        final Purchase paid;
        synchronized (BillingClient.class) {
            if (!sCatalogue.containsKey(sku)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            for (Purchase owned : sOwned.values()) {
                if (owned.getSku().equals(sku)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
            paid = sNextFlowPurchase.remove(sku);
            if (paid != null) {
                addPurchase(paid);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid == null) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(paid);
                    mListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            if (!mReady) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else {
                code = sOwned.remove(params.mPurchaseToken) != null
                        ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(code), params.mPurchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            Purchase purchase = mReady ? sOwned.get(params.mPurchaseToken) : null;
            if (!mReady) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (purchase == null) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            } else {
                purchase.mAcknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }
}
