/*
 * Maps a subscription the user holds from JSON to a row of the subscriptions table. Gson fills the
 * scalar fields and the "_links" map. The cancellation URL has no JSON key of its own; it is
 * copied in only when initUrlsFromJsonHalLinks runs, so its column holds a URL only if that call
 * came before the row was written.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.HalLink;

import java.util.Date;
import java.util.Map;

/**
 * A subscription the user holds; "_links" "cancel" is the URL that cancels it.
 */
@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription extends AbstractDataObject implements JsonHalCompatible {

    private static final String LOG_TAG = Subscription.class.getSimpleName();

    public static final String DB_TABLE_NAME = "subscriptions";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_VALID_TO = "valid_to";
    public static final String DB_COLUMN_STORE_TYPE = "store_type";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;

    @SerializedName("valid_to")
    @DatabaseField(columnName = DB_COLUMN_VALID_TO)
    public Date mTo;

    @SerializedName("store_type")
    @DatabaseField(columnName = DB_COLUMN_STORE_TYPE)
    public int mStoreType;

    @SerializedName("cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    @SerializedName("_links")
    private Map<String, HalLink> mLinks;

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Without a "cancel" link the cancellation URL stays as it was.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        // A missing map, key or href each end in LinkNotInJsonException, which is logged as a
        // warning and swallowed.
        try {
            mCancellationUrl = HalLink.getUrl(mLinks == null ? null : mLinks.get("cancel"), "cancel");
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: initUrlsFromJsonHalLinks ::" + e.getMessage());
        }
    }
}
