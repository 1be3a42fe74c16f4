/*
 * Holds one category as read from JSON by Gson and stored in columns by ORMLite. After
 * deserialization, initUrlsFromJsonHalLinks copies the covers and next-covers links out of the HAL
 * links object into plain string fields. Those string fields are persisted, while the links object
 * itself has no column. simpleCopy duplicates every column field into a fresh instance.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

@SuppressWarnings("unused")
public class Category extends AbstractDataObject implements JsonHalCompatible {

    public static final int CATEGORY_ID_ALL = 0;
    public static final int CATEGORY_ID_FILTERED = -1;
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_WEIGHT = "weight";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    private static final String LOG_TAG = Category.class.getSimpleName();
    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;
    @SerializedName("weight")
    @DatabaseField(columnName = DB_COLUMN_WEIGHT)
    public int mWeight;
    @SerializedName("_links")
    public CategoryLinks mLinks;
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;
    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;
    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    public String mCoversUrl;
    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;
    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    public Category() {
    }

    /**
     * Unlike the no-argument constructor used by the deserializers, this one sets both URL fields
     * to empty strings instead of leaving them null.
     */
    public Category(long id) {
        this.mId = id;
        mCoversUrl = "";
        mNextCoversUrl = "";
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * When the JSON had no "_links" object nothing changes. Each link is tried on its own, so a
     * missing covers link does not stop the next-covers link from being set.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks != null) {
            trySetCoversUrl();
            trySetNextCoversUrl();
        }
    }

    /**
     * A missing link is only logged as a warning. mCoversUrl keeps whatever value it had, such as
     * null after Gson or an empty string after the id constructor.
     */
    private void trySetCoversUrl() {
        try {
            mCoversUrl = mLinks.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetNextCoversUrl() {
        try {
            mNextCoversUrl = mLinks.getNextCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetNextCoversUrl ::" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * mLinks is not copied, so calling initUrlsFromJsonHalLinks on the copy leaves its URLs as
     * copied. A null source throws NullPointerException.
     */
    public static Category simpleCopy(Category source) {
        Category copy = new Category();
        copy.mId = source.mId;
        copy.mName = source.mName;
        copy.mWeight = source.mWeight;
        copy.mCurrentPageNumber = source.mCurrentPageNumber;
        copy.mTotalPages = source.mTotalPages;
        copy.mCoversUrl = source.mCoversUrl;
        copy.mNextCoversUrl = source.mNextCoversUrl;
        copy.mAreCoversInitialized = source.mAreCoversInitialized;
        return copy;
    }
}
