package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

/**
 * The purchase data Google Play returns for a purchase, sent on to the server as the receipt.
 */
public class GoogleReceipt {

    @SerializedName("orderId")
    public String mOrderId;

    @SerializedName("packageName")
    public String mPackageName;

    @SerializedName("productId")
    public String mProductId;

    /**
     * Milliseconds since the epoch, as in Google Play purchase data.
     */
    @SerializedName("purchaseTime")
    public long mPurchaseTime;

    /**
     * Kept as the integer from the purchase data, not mapped to named states.
     */
    @SerializedName("purchaseState")
    public int mPurchaseState;

    @SerializedName("purchaseToken")
    public String mPurchaseToken;

    /**
     * Not part of the purchase data; set from the store's signature before sending.
     */
    @SerializedName("signature")
    public String mSignature;
}
