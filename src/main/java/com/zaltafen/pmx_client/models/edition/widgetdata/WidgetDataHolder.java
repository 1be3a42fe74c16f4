/*
 * Maps a widget's "data" JSON object onto a row that points at two other rows, one with the
 * cross-platform fields and one with the platform-only fields. Gson fills both nested objects from
 * the "shared" and "specific" keys. ORMLite stores them as foreign ids and, through
 * foreignAutoRefresh, reloads both whenever a holder is read.
 */
package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "data" of a widget: the part shared by all platforms and the part specific to this one.
 */
@DatabaseTable(tableName = WidgetDataHolder.DB_TABLE_NAME)
public class WidgetDataHolder {

    public static final String DB_TABLE_NAME = "widget_data_holders";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SHARED_DATA_ID = "shared_data_id";
    public static final String DB_COLUMN_SPECIFIC_DATA_ID = "specific_data_id";

    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    @SerializedName("shared")
    @DatabaseField(columnName = DB_COLUMN_SHARED_DATA_ID, foreign = true, foreignAutoRefresh = true)
    public SharedWidgetData mSharedData;

    @SerializedName("specific")
    @DatabaseField(columnName = DB_COLUMN_SPECIFIC_DATA_ID, foreign = true, foreignAutoRefresh = true)
    public SpecificWidgetData mSpecificData;
}
