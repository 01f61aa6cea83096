/*
 * Adapts ReceiptChecker's listener into one that also receives the purchase. Each callback logs
 * its code and forwards it together with the Purchase given at construction, so each bridge
 * instance serves one check.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

class ReceiptCheckerBridge implements ReceiptChecker.Listener {
    /**
     * Mirrors the three outcomes of ReceiptChecker.Listener: success, failure and error, and adds
     * the purchase being checked to each one.
     */
    interface Listener {
        void onReceiptSuccess(Purchase purchase);
        void onReceiptFailure(Purchase purchase, @NonNull String reason);
        void onReceiptError(Purchase purchase, @NonNull String reason);
    }

    private final Purchase mPurchase;
    private final Listener mListener;

    ReceiptCheckerBridge(Purchase purchase, Listener listener) {
        mPurchase = purchase;
        mListener = listener;
    }


    @Override
    public void onSuccess() {
        Logger.d("billing", "Purchase successful.");
        mListener.onReceiptSuccess(mPurchase);
    }

    @Override
    public void onFailure(@NonNull String code) {
        Logger.d("billing failure", code);
        mListener.onReceiptFailure(mPurchase, code);
    }

    @Override
    public void onError(@NonNull String code) {
        Logger.d("billing error", code);
        mListener.onReceiptError(mPurchase, code);
    }
}
