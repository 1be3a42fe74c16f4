// Stand-in for Amazon's In-App Purchasing API v1 Item (a priced product; the stand-in store has none).
package com.amazon.inapp.purchasing;

/**
 * Fields are never set here, so both getters give null, unlike the real Item.
 */
public class Item {

    private String sku;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
