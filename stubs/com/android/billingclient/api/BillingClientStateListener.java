// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR): a callback of the billing client.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
