/*
 * Keeps the six links Gson reads from the profile's "_links" object and gives each one out as a
 * URL string. Every getter delegates to HalLink.getUrl with its own JSON key. A missing or empty
 * link therefore surfaces as a LinkNotInJsonException carrying that key, not as null.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of the profile: the API URLs the app keeps in its preferences.
 */
public class ProfileLinks {

    @SerializedName("icon")
    private HalLink mIcon;

    @SerializedName("covers")
    private HalLink mCovers;

    @SerializedName("vouchers")
    private HalLink mVouchers;

    @SerializedName("push_tokens")
    private HalLink mPushTokens;

    @SerializedName("search")
    private HalLink mSearch;

    @SerializedName("promotion")
    private HalLink mPromotion;

    public String getIconUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mIcon, "icon");
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mCovers, "covers");
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mVouchers, "vouchers");
    }

    /**
     * The push registration URL comes from the "push_tokens" link; on failure the exception names
     * that JSON key, not this method.
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mPushTokens, "push_tokens");
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mSearch, "search");
    }

    public String getPromotionUrl() throws LinkNotInJsonException {
        return HalLink.getUrl(mPromotion, "promotion");
    }
}
