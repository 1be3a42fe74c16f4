/*
 * Kiosk dialogs a GOTO_VIEW promotion can open; NOT_AVAILABLE opens none of them.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionGoToViewTarget {

    SUBSCRIPTIONS,
    SHARING,
    VOUCHERS,
    LOGIN,
    RATING,
    NOT_AVAILABLE
}
