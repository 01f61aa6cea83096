/*
 * Pairs a billing Purchase with start and expiry times in milliseconds; both stay zero until set()
 * replaces them together.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.android.billingclient.api.Purchase;

class PurchaseInfo {
    final Purchase purchase;
    long startTimeMillis;
    long expiryTimeMillis;

    PurchaseInfo(Purchase purchase) {
        this.purchase = purchase;
        startTimeMillis = 0;
        expiryTimeMillis = 0;
    }

    void set(long startTimeMillis, long expiryTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        this.expiryTimeMillis = expiryTimeMillis;
    }
}
