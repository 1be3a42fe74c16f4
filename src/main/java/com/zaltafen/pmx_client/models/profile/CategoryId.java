/*
 * Stores one category id of a subscription type per row, tied to its type by the foreign
 * subscription_type_id column. SubscriptionType loads these rows eagerly and turns them back into
 * its list of category ids.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One category id of a subscription type.
 */
@DatabaseTable(tableName = CategoryId.DB_TABLE_NAME)
public class CategoryId {

    public static final String DB_TABLE_NAME = "category_ids";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";

    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID, foreign = true)
    public SubscriptionType mSubscriptionType;

    /**
     * No-argument constructor that ORMLite uses to build objects for rows it reads.
     */
    public CategoryId() {
    }

    public CategoryId(long categoryId, SubscriptionType subscriptionType) {
        mCategoryId = categoryId;
        mSubscriptionType = subscriptionType;
    }
}
