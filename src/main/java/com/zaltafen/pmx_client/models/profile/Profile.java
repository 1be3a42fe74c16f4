/*
 * Models the profile JSON read by Gson, of which only id, title and earliest publish date have
 * database columns. The rest gives access to the HAL parts: categories, subscription types,
 * special interests, external links and promoted covers come from the "_embedded" object, and
 * service URLs come from the "_links" object. When the whole object is absent, the getters for
 * embedded lists and links throw the matching JSON exception carrying the key name. Categories and
 * promoted covers fall back to an empty list instead. Both have their own link URLs filled in
 * before being returned.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.ProfileEmbedded;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
@DatabaseTable(tableName = Profile.DB_TABLE_NAME)
public class Profile {

    public static final String DB_TABLE_NAME = "profile";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EARLIEST_PUBLISH_DATE = "earliest_publish_date";
    public static final String WIDGET_ICON_SHOW_MODE_ALL = "all";
    public static final String DB_COLUMN_TITLE = "title";
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * This and the following fields up to mLinks have no column, so they hold values only on a
     * freshly deserialized profile.
     */
    @SerializedName("hotzones_icon")
    public String mWidgetIconShowMode;

    @DatabaseField(columnName = DB_COLUMN_EARLIEST_PUBLISH_DATE)
    @SerializedName("earliest_published_at")
    public Date mEarliestPublishDate;

    @SerializedName("use_category_subscriptions")
    public boolean mUseCategorizedSubscriptions;

    @SerializedName("online_search_enabled")
    public boolean mIsOnlineSearchEnabled;

    @SerializedName("cdn")
    public String mCdnUrl;

    @SerializedName("_embedded")
    private ProfileEmbedded mEmbedded;

    @SerializedName("_links")
    private ProfileLinks mLinks;

    /**
     * Returns the embedded list itself, not a copy, after setting each category's URLs from its
     * links, so every call repeats that step. With no "_embedded" object, a new empty list is
     * returned.
     */
    public List<Category> getCategoriesFromJson() {
        List<Category> jsonHalCategories;
        if (mEmbedded == null) {
            jsonHalCategories = new ArrayList<>();
        } else {
            initUrlsFromJsonHalLinksOfCategories();
            jsonHalCategories = mEmbedded.mCategories;
        }
        return jsonHalCategories;
    }

    private void initUrlsFromJsonHalLinksOfCategories() {
        for (Category category : mEmbedded.mCategories) {
            category.initUrlsFromJsonHalLinks();
        }
    }

    public List<SubscriptionType> getSubscriptionTypesFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("subscription_types");
        return mEmbedded.mSubscriptionTypes;
    }

    public List<SpecialInterest> getSpecialInterestsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("special_interests");
        return mEmbedded.mSpecialInterests;
    }

    public List<ExternalLink> getExternalLinksFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("external_links");
        return mEmbedded.mExternalLinks;
    }

    /**
     * The null check covers only an absent "_links" object. A missing icon link inside it is left
     * to ProfileLinks, and this getter may still throw as declared.
     */
    public String getIconUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("icon");
        return mLinks.getIconUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("covers");
        return mLinks.getCoversUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("vouchers");
        return mLinks.getVouchersUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("push_tokens");
        return mLinks.getGCMRegisterIdUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("search");
        return mLinks.getSearchUrl();
    }

    public String getPromotionUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("promotion");
        return mLinks.getPromotionUrl();
    }

    /**
     * Catches every exception, so an absent "_embedded" object (a NullPointerException in
     * getInitializedPromotedCovers) or missing promoted covers both give an empty list.
     */
    public List<Cover> getPromotedCovers() {
        List<Cover> promotedCovers;
        try {
            promotedCovers = getInitializedPromotedCovers();
        } catch (Exception e) {
            promotedCovers = new ArrayList<>();
        }
        return promotedCovers;
    }

    private List<Cover> getInitializedPromotedCovers() throws DataNotInJsonException {
        List<Cover> promotedCovers = mEmbedded.getPromotedCovers();
        initUrlsFromJsonHalLinksOfCovers(promotedCovers);
        return promotedCovers;
    }

    /**
     * Sets each cover's image, self and edition-request URLs. Cover logs missing links itself
     * rather than throwing.
     */
    private void initUrlsFromJsonHalLinksOfCovers(List<Cover> promotedCovers) throws LinkNotInJsonException {
        for (Cover promotedCover : promotedCovers) {
            promotedCover.initUrlsFromJsonHalLinks();
        }
    }
}
