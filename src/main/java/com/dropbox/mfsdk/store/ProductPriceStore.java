package com.dropbox.mfsdk.store;

import java.util.HashMap;
import java.util.Map;

/** The price paid for each delivered order, kept under the order id. */
public class ProductPriceStore {
    private static final ProductPriceStore instance = new ProductPriceStore();
    private final Map<String, Double> prices = new HashMap<>();

    public static ProductPriceStore getInstance() {
        return instance;
    }

    public void savePrice(String orderId, double price) {
        prices.put(orderId, price);
    }
}
