// Stand-in for Amazon's In-App Purchasing API v1 Receipt.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final String purchaseToken;

    Receipt(String sku) {
        this.sku = sku;
        this.purchaseToken = "token-" + sku;
    }
}
