package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.HalLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of covers (HAL): "_embedded" {"covers": [...]}, "_links" "self" and "next", the page
 * number and the page count.
 */
public class CoversContainer {

    @SerializedName("page")
    public int mCurrentPageNumber;

    @SerializedName("total_pages")
    public int mTotalPages;

    @SerializedName("_embedded")
    private Map<String, List<Cover>> mEmbedded;

    @SerializedName("_links")
    private Map<String, HalLink> mLinks;

    /**
     * The covers with their URLs taken from their links; empty without "_embedded" covers.
     */
    public List<Cover> getCovers() {
        // A missing "_embedded" and a missing "covers" list both give a fresh empty list.
        List<Cover> covers = mEmbedded == null ? null : mEmbedded.get("covers");
        if (covers == null) {
            return new ArrayList<>();
        }
        for (Cover cover : covers) {
            // Changes the parsed covers in place, so each call to getCovers repeats this on the
            // same objects.
            cover.initUrlsFromJsonHalLinks();
        }
        return covers;
    }

    public String getSelfUrl() throws LinkNotInJsonException {
        return getLinkUrl("self");
    }

    public String getNextUrl() throws LinkNotInJsonException {
        return getLinkUrl("next");
    }

    private String getLinkUrl(String key) throws LinkNotInJsonException {
        // A null map and a missing key both reach HalLink.getUrl as null, so either one throws.
        return HalLink.getUrl(mLinks == null ? null : mLinks.get(key), key);
    }
}
