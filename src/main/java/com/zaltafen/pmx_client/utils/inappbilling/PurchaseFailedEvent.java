package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * Posted when the store refuses a purchase or its receipt does not reach the server.
 */
public class PurchaseFailedEvent {

    /**
     * It carries nothing. Subscribers learn only that a purchase ended without success.
     */
    public PurchaseFailedEvent() {
    }
}
