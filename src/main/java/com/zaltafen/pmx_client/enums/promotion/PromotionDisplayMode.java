/*
 * Three named promotion display modes, with no data or behaviour.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionDisplayMode {

    FIT,
    CROP,
    NOT_AVAILABLE
}
