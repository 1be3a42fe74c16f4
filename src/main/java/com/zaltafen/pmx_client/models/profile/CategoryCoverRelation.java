package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the many-to-many relation between categories and covers.
 */
@DatabaseTable(tableName = CategoryCoverRelation.DB_TABLE_NAME)
public class CategoryCoverRelation {

    public static final String DB_TABLE_NAME = "category_cover_relations";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_COVER_ID = "cover_id";

    /**
     * "categoryId_coverId", so that persisting the same pair again updates its row instead of
     * adding a second one.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public String mId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true)
    public Category mCategory;

    @DatabaseField(columnName = DB_COLUMN_COVER_ID, foreign = true)
    public Cover mCover;

    /**
     * ORMLite needs a no-arg constructor to create objects when reading rows.
     */
    public CategoryCoverRelation() {
    }

    public CategoryCoverRelation(Category category, Cover cover) {
        // For example, category 3 and cover edition 42 give "3_42". The pair, not a generated
        // number, identifies the row.
        mId = category.mId + "_" + cover.mEditionId;
        mCategory = category;
        mCover = cover;
    }
}
