/*
 * Reads a cover's "_links" object parsed by Gson and hands out its URLs. Each getter passes its
 * link and JSON key to HalLink.getUrl, which throws LinkNotInJsonException naming that key when
 * the link or its href is missing or empty.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of a cover: itself, its cover image and the edition request.
 */
public class CoverLinks {

    @SerializedName("self")
    private HalLink mSelf;

    @SerializedName("image")
    private HalLink mImage;

    @SerializedName("edition")
    private HalLink mEdition;

    public String getSelfUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mSelf, "self");
    }

    public String getCoverUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mImage, "image");
    }

    public String getEditionRequestUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mEdition, "edition");
    }
}
