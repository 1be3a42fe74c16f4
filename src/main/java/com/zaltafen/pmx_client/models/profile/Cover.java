/*
 * Represents one edition's cover, filled by Gson from JSON and stored by ORMLite in the covers
 * table keyed by the edition id. After deserialization, initUrlsFromJsonHalLinks overwrites the
 * image, self and edition-request URLs from the HAL links object, which, like the search results,
 * has no column. The image URL also drives the local image file, which is resolved to a name in
 * the app's private files directory, checked by hasResourceOnDisk and removed by deleteResources.
 * Whether the edition itself is downloaded is a separate, unpersisted flag refreshed by
 * updateDownloadStatus. Categories are looked up in the database by edition id, either on the
 * calling thread or on a background task.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CoverLinks;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover extends AbstractDataObject implements JsonHalCompatible, HasResource {

    public static final String LOG_TAG = Cover.class.getSimpleName();

    public static final String DB_TABLE_NAME = "covers";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_VERSION = "version";
    public static final String DB_COLUMN_FILE_SIZE = "file_size";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_COVER_URL = "cover_url";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
    public static final String DB_COLUMN_TOKEN = "token";
    public static final String DB_COLUMN_CATEGORY_ID_FROM_JSON = "category_id";
    public static final String DB_COLUMN_PROMOTION_ELEMENT_ID = "promotion_element_id";
    public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_EDITION_JSON_URL = "edition_json_url";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_IS_NEW_COVER = "is_new_cover";
    public static final String DB_COLUMN_LAST_OPENED_DATE = "last_opened_date";

    /**
     * The JSON "id" is the primary key of the covers table, and getId returns it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
    public long mEditionId;
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    @SerializedName("title")
    public String mTitle;
    @DatabaseField(columnName = DB_COLUMN_VERSION)
    @SerializedName("version")
    public String mVersion;
    @DatabaseField(columnName = DB_COLUMN_FILE_SIZE)
    @SerializedName("filesize")
    public long mFileSize;
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    @SerializedName("currency")
    public String mCurrency;
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    @SerializedName("price")
    public String mPrice;
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    @SerializedName("preview")
    public String mDescription;
    /**
     * Filled from JSON "cover_url" and possibly replaced by the "_links" cover link in
     * initUrlsFromJsonHalLinks. It is also the source of the local image file name.
     */
    @DatabaseField(columnName = DB_COLUMN_COVER_URL)
    @SerializedName("cover_url")
    public String mImageUrl;
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    @SerializedName("published_at")
    public Date mPublishedAt;
    @DatabaseField(columnName = DB_COLUMN_TOKEN)
    @SerializedName("token")
    public String mToken;
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID_FROM_JSON)
    @SerializedName("category_id")
    public long mCategoryIdFromJson;
    /**
     * Stored as the promotion element's id. With foreignAutoRefresh, ORMLite loads the referenced
     * row whenever a cover is queried. A non-null value marks the cover as promoted.
     */
    @DatabaseField(foreign = true, columnName = DB_COLUMN_PROMOTION_ELEMENT_ID, foreignAutoRefresh = true)
    public PromotionElement mPromotionElement;
    @DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
    @SerializedName("single_purchase_required")
    public boolean mIsSinglePurchaseRequired;
    @SerializedName("is_purchased")
    @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;
    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;
    @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;
    @DatabaseField(columnName = DB_COLUMN_EDITION_JSON_URL)
    public String mEditionJsonUrl;
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    @SerializedName("amazon_sku")
    public String mAmazonProductId;
    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;
    @SerializedName("_links")
    private CoverLinks mLinks;
    @SerializedName("search_results")
    private List<SearchResult> mSearchResults;
    @DatabaseField(columnName = DB_COLUMN_IS_NEW_COVER)
    public boolean mIsNew;
    @DatabaseField(columnName = DB_COLUMN_LAST_OPENED_DATE)
    public Date mLastOpenedDate;

    /**
     * Not a database column. It stays false until updateDownloadStatus has checked for the edition
     * on disk.
     */
    private boolean mIsDownloaded;

    /**
     * Each of the three links is tried independently. A missing one logs the exception and leaves
     * its field unchanged, e.g. mImageUrl keeps the "cover_url" value from JSON if "_links" has no
     * cover link.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks != null) {
            trySetImageUrl();
            trySetSelfUrl();
            trySetEditionRequestUrl();
        }
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = mLinks.getCoverUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::", e);
        }
    }

    private void trySetSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetSelfUrl ::", e);
        }
    }

    private void trySetEditionRequestUrl() {
        try {
            mEditionRequestUrl = mLinks.getEditionRequestUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetEditionRequestUrl ::", e);
        }
    }

    @Override
    public long getId() {
        return mEditionId;
    }

    /**
     * A file that does not exist is not an error, because the delete result is ignored. A URL from
     * which no file name can be extracted throws instead.
     */
    @Override
    public void deleteResources() throws FileNameExtractionException {
        File imageFile = getImageFile();
        //noinspection ResultOfMethodCallIgnored
        imageFile.delete();
    }

    public String getImagePath() throws FileNameExtractionException {
        return FileHelper.getPathToCover(mImageUrl);
    }

    /**
     * Uses only the file name extracted from mImageUrl, resolved by getFileStreamPath inside the
     * application's private files directory.
     */
    private File getImageFile() throws FileNameExtractionException {
        String fileName = Utils.extractFileName(mImageUrl);
        PMXApplication application = PMXApplication.getInstance();
        return application.getFileStreamPath(fileName);
    }

    /**
     * Any failure, including a file name that cannot be extracted from a null or malformed URL, is
     * logged and reported as false.
     */
    @Override
    public boolean hasResourceOnDisk() {
        boolean coverExists = false;
        try {
            coverExists = FileHelper.isExisting(getImageFile().getPath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
        }
        return coverExists;
    }

    /**
     * Checks the edition's path derived from mEditionId, not the cover image. Call it before
     * isDownloaded, which only returns the cached result.
     */
    public void updateDownloadStatus() {
        mIsDownloaded = FileHelper.isExisting(FileHelper.getPathToEdition(this.mEditionId));
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * Shares the other cover's PromotionElement reference rather than copying it. A null argument
     * throws NullPointerException.
     */
    public void setPromotionElement(Cover promotedCover) {
        this.mPromotionElement = promotedCover.mPromotionElement;
    }

    public void setPromotionElement(PromotionElement promotionElement) {
        this.mPromotionElement = promotionElement;
    }

    public boolean isPromoted() {
        return mPromotionElement != null;
    }

    /**
     * When JSON had no "search_results", a fresh empty list is returned each time, so adding to it
     * does not change this cover.
     */
    public List<SearchResult> getSearchResults() {
        return mSearchResults == null ? new ArrayList<SearchResult>() : mSearchResults;
    }

    /**
     * Runs getCategories on a background task and hands the list to the listener through
     * AutomaticInvokerTask. The empty Void array is passed as the task's parameters, which
     * doInBackground does not use.
     */
    public void getCategoriesAsync(AutomatikInvokerTaskListener<List<Category>> listener) {
        Void[] arrayOfNothingUseful = {};
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<Category>>(listener) {
                    @Override
                    protected List<Category> doInBackground() throws Exception {
                        return Cover.this.getCategories();
                    }
                },
                arrayOfNothingUseful);
    }

    /**
     * Runs the database query on the calling thread, keyed by mEditionId.
     */
    public List<Category> getCategories() {
        return DatabaseHelper.getCategoriesOfCover(mEditionId);
    }
}
