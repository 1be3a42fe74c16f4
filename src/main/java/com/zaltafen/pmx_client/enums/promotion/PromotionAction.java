/*
 * Actions that PromotionFragment runs when a promotion page is tapped; NOT_AVAILABLE does nothing
 * there.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionAction {

    GOTO_EDITION,
    GOTO_CATEGORY,
    GOTO_APPSTORE,
    GOTO_WEBSITE,
    GOTO_VIEW,
    NOT_AVAILABLE
}
