// Stand-in for Amazon's In-App Purchasing API v1 Receipt.
package com.amazon.inapp.purchasing;

/**
 * No getters, unlike the real Receipt; only Gson reads the fields.
 */
public class Receipt {

    private String sku;
    private String purchaseToken;
}
