package com.zaltafen.pmx_client.models.hal.links;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * One entry of a HAL "_links" object: {"href": "http://..."}.
 */
public class HalLink {

    @SerializedName("href")
    public String mHref;

    /**
     * Throws when the link, or its href, is missing or empty.
     */
    public static String getUrl(HalLink link, String key) throws LinkNotInJsonException {
        // TextUtils.isEmpty is true for both null and "", so an empty href counts as missing.
        if (link == null || TextUtils.isEmpty(link.mHref)) {
            // The key goes into the exception, so the message names the absent link.
            throw new LinkNotInJsonException(key);
        }
        return link.mHref;
    }
}
