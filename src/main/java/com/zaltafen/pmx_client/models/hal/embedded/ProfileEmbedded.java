/*
 * Holds the lists Gson parses from the profile's "_embedded" object. Four lists are public and
 * stay null when their key is absent. The promoted covers are private and reached only through a
 * getter that turns a missing key into an exception.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * "_embedded" of the profile.
 */
public class ProfileEmbedded {

    @SerializedName("categories")
    public List<Category> mCategories;

    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;

    @SerializedName("external_links")
    public List<ExternalLink> mExternalLinks;

    @SerializedName("promoted_covers")
    private List<Cover> mPromotedCovers;

    /**
     * Throws DataNotInJsonException naming the key when "promoted_covers" was absent or null in
     * the JSON; an empty array passes and returns an empty list.
     */
    public List<Cover> getPromotedCovers() throws DataNotInJsonException {
        if (mPromotedCovers == null) throw new DataNotInJsonException("promoted_covers");
        return mPromotedCovers;
    }
}
