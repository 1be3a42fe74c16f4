package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Widget data common to all platforms; for a deep link the edition and the 1-based page number
 * it opens.
 */
@DatabaseTable(tableName = SharedWidgetData.DB_TABLE_NAME)
public class SharedWidgetData {

    public static final String DB_TABLE_NAME = "shared_widget_data";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

    /**
     * Generated by the database and not part of the JSON.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    /**
     * A plain id, not a foreign key, so the edition it opens need not be stored locally.
     */
    @SerializedName("edition_id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    public long mEditionId;

    @SerializedName("page_number")
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    public int mPageNumber;
}
