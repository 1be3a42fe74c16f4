// Stand-in for Amazon's In-App Purchasing API v1 Item (a priced product; the stand-in store has none).
package com.amazon.inapp.purchasing;

public class Item {

    private final String sku;
    private final String price;

    Item(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
