// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR): a purchase, from the store's signed JSON (orderId, productId, purchaseTime, purchaseState, purchaseToken, acknowledged).
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /** The store's answer to queryPurchases. */
    public static class PurchasesResult {
        private final BillingResult mResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            mResult = result;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    boolean mAcknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
        // A purchase whose JSON has no acknowledged field counts as not acknowledged in this stub,
        // while Play Billing's Purchase treats a missing field as acknowledged.
        mAcknowledged = mJson.optBoolean("acknowledged", false);
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /** The JSON's 0 is purchased and 4 pending, as the store writes them. */
    public int getPurchaseState() {
        switch (mJson.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
