/*
 * Wraps one purchase's JSON data and keeps just its productId as the sku.
 */
package com.mirevex.app.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from the store's JSON purchase data; only its sku is used.
 */
public class Purchase {
    private final String sku;

    Purchase(String purchaseData) throws JSONException {
        // Throws JSONException when the text is not a JSON object or has no "productId".
        sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
