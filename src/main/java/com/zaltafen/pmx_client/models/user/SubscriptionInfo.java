package com.zaltafen.pmx_client.models.user;

/**
 * A subscription product as the app store offers it, with its localised price.
 */
public class SubscriptionInfo {

    public String mProductId;
    /**
     * Display text of the price as the store gives it, not a number to calculate with.
     */
    public String mPriceText;

    public SubscriptionInfo(String productId, String priceText) {
        mProductId = productId;
        mPriceText = priceText;
    }
}
