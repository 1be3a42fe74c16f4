package com.zaltafen.pmx_client.enums;

/**
 * What a purchase bought: a single edition or a subscription.
 */
public enum PurchaseType {

    COVER,
    SUBSCRIPTION
}
