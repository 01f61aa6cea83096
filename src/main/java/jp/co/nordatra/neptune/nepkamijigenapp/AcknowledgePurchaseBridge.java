/*
 * Adapts the billing library's acknowledge callback, which reports only a BillingResult, into one
 * that also carries the product ID given at construction.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

class AcknowledgePurchaseBridge implements AcknowledgePurchaseResponseListener {

    interface Listener {
        void onAcknowledgePurchaseResponse(BillingResult result, String productID);
    }

    private final String mProductID;
    private final Listener mListener;

    AcknowledgePurchaseBridge(String productID, Listener listener) {
        mProductID = productID;
        mListener = listener;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // Forwards the result unchanged; mListener must be non-null or this call throws.
        mListener.onAcknowledgePurchaseResponse(result, mProductID);
    }
}
