// Stand-in for Google Analytics for Android (an AAR): builders of hits as measurement-protocol
// parameter maps.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        final Map<String, String> mParams = new HashMap<>();
        private int mProducts = 0;

        @SuppressWarnings("unchecked")
        public T set(String key, String value) {
            mParams.put(key, value);
            return (T) this;
        }

        /**
         * This stub copies the action's parameters at once, and addProduct copies each product's,
         * so later edits to them are lost; Google Analytics keeps both and reads them only at
         * build.
         */
        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            mParams.putAll(action.build());
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            mParams.putAll(product.build("&pr" + (++mProducts)));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
