// Stand-in for Google Play Billing (a billing service, not rebuilt here; an AAR): the parameters of a billing call.
package com.android.billingclient.api;

public class ConsumeParams {
    final String mPurchaseToken;

    private ConsumeParams(String value) {
        mPurchaseToken = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mValue;

        public Builder setPurchaseToken(String value) {
            mValue = value;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(mValue);
        }
    }
}
