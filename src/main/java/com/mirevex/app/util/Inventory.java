/*
 * Keeps, for each sku, the last Purchase added. Lookups by sku tell whether an item is owned and
 * return its purchase.
 */
package com.mirevex.app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items whose purchases passed the signature check, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        // Returns null when the sku was never added.
        return purchases.get(sku);
    }
}
