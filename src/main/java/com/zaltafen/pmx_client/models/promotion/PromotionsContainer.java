/*
 * Gives out the promotions Gson parsed; when the "promotions" key is absent, the getter returns a
 * new empty list instead of null.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the promotion request: {"promotions": [...]}.
 */
public class PromotionsContainer {

    @SerializedName("promotions")
    private List<PromotionElement> mPromotionElements;

    public List<PromotionElement> getPromotionElements() {
        return mPromotionElements == null ? new ArrayList<PromotionElement>() : mPromotionElements;
    }
}
