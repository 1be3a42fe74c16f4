package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

/**
 * Posted after a purchase was completed and its receipt accepted.
 */
public class PurchaseSuccessEvent {

    /**
     * Receipt of the completed purchase as JSON. mType says which kind of purchase it was.
     */
    public final String mReceiptJson;
    public final PurchaseType mType;

    public PurchaseSuccessEvent(String receiptJson, PurchaseType type) {
        mReceiptJson = receiptJson;
        mType = type;
    }
}
