package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A subscription offered by the profile, bought through the app store by its product id.
 */
@DatabaseTable(tableName = SubscriptionType.DB_TABLE_NAME)
public class SubscriptionType extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "subscription_types";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * Kept as the string the server sends, not parsed into a number.
     */
    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    /**
     * Read from JSON "amazon_sku" but stored in column amazon_product_id. Renaming either side
     * must keep the two paired.
     */
    @SerializedName("amazon_sku")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Only set by Gson; the stored ids are the category_ids rows below.
     */
    @SerializedName("category_ids")
    private List<Long> mCategoryIds;

    /**
     * transient keeps Gson from reading or writing this field, and eager makes ORMLite load the
     * rows together with the type.
     */
    @ForeignCollectionField(eager = true)
    private transient Collection<CategoryId> mCategoryIdRows;

    @Override
    public long getId() {
        return mId;
    }

    /**
     * The ids from JSON for a parsed type, the stored ones for a type read from the database;
     * empty when there are none.
     */
    public List<Long> getCategoryIds() {
        // Parsed ids take precedence, and the field itself is returned, so changes to it reach
        // this object.
        if (mCategoryIds != null) {
            return mCategoryIds;
        }
        // A new list on each call, so changes to it never reach the stored rows.
        List<Long> categoryIds = new ArrayList<>();
        if (mCategoryIdRows != null) {
            for (CategoryId categoryId : mCategoryIdRows) {
                categoryIds.add(categoryId.mCategoryId);
            }
        }
        return categoryIds;
    }
}
