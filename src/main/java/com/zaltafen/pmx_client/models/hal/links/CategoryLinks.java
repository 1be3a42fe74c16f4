package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of a category: the first page of its covers and the next one.
 */
public class CategoryLinks {

    @SerializedName("covers")
    private HalLink mCovers;

    @SerializedName("next")
    private HalLink mNextCovers;

    public String getCoversUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mCovers, "covers");
    }

    /**
     * Throws LinkNotInJsonException when "next" is missing or has an empty href.
     */
    public String getNextCoversUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mNextCovers, "next");
    }
}
