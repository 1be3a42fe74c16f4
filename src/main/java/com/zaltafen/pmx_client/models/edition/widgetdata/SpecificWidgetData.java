package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Widget data specific to this platform. The app reads none of it yet; the row only keeps the
 * widget's data holder complete.
 */
@DatabaseTable(tableName = SpecificWidgetData.DB_TABLE_NAME)
public class SpecificWidgetData {

    public static final String DB_TABLE_NAME = "specific_widget_data";
    public static final String DB_COLUMN_ID = "id";

    /**
     * Generated on insert. It is the only column, so the holder references a row that carries
     * nothing else.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;
}
