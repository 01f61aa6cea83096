// Stand-in for Google Analytics for Android (an AAR): a product in an e-commerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> mParams = new HashMap<>();

    public Product setId(String id) {
        mParams.put("id", id);
        return this;
    }

    public Product setName(String name) {
        mParams.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        mParams.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        mParams.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        mParams.put("qt", Integer.toString(quantity));
        return this;
    }

    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            params.put(prefix + e.getKey(), e.getValue());
        }
        return params;
    }
}
