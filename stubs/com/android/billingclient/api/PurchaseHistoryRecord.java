// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR): the latest purchase of a product, kept in the store's history after it is consumed.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final Purchase mPurchase;

    PurchaseHistoryRecord(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getSku() {
        return mPurchase.getSku();
    }

    public long getPurchaseTime() {
        return mPurchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return mPurchase.getPurchaseToken();
    }
}
