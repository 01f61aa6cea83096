// Stand-in for the AWS SDK for Android (Mobile Analytics is not reachable here): builds a
// purchase event for a Google Play transaction.
package com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;

public class GooglePlayMonetizationEventBuilder {
    private final EventClient mEventClient;
    private String mProductId, mFormattedItemPrice, mTransactionId;
    private Double mQuantity;

    private GooglePlayMonetizationEventBuilder(EventClient eventClient) {
        mEventClient = eventClient;
    }

    public static GooglePlayMonetizationEventBuilder create(EventClient eventClient) {
        return new GooglePlayMonetizationEventBuilder(eventClient);
    }

    public GooglePlayMonetizationEventBuilder withProductId(String productId) {
        mProductId = productId;
        return this;
    }

    public GooglePlayMonetizationEventBuilder withFormattedItemPrice(String formattedItemPrice) {
        mFormattedItemPrice = formattedItemPrice;
        return this;
    }

    public GooglePlayMonetizationEventBuilder withQuantity(Double quantity) {
        mQuantity = quantity;
        return this;
    }

    public GooglePlayMonetizationEventBuilder withTransactionId(String transactionId) {
        mTransactionId = transactionId;
        return this;
    }

    /** Null when a required field is missing, as no valid event can be made then. */
    public AnalyticsEvent build() {
        if (mProductId == null || mFormattedItemPrice == null || mQuantity == null || mTransactionId == null) {
            return null;
        }
        return mEventClient.createEvent("_monetization.purchase")
                .withAttribute("_store", "Google Play")
                .withAttribute("_product_id", mProductId)
                .withAttribute("_item_price_formatted", mFormattedItemPrice)
                .withAttribute("_transaction_id", mTransactionId)
                .withMetric("_quantity", mQuantity);
    }
}
