/*
 * Kinds of promotion element, plus NOT_AVAILABLE when it is none of these.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionType {

    EDITION,
    CATEGORY,
    BANNER,
    NOT_AVAILABLE
}
