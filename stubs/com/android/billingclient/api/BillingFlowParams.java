// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR): the parameters of a billing call.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails mSkuDetails;

    private BillingFlowParams(SkuDetails value) {
        mSkuDetails = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mValue;

        public Builder setSkuDetails(SkuDetails value) {
            mValue = value;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mValue);
        }
    }
}
