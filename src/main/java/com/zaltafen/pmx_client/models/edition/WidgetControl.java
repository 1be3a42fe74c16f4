package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;

/**
 * A tappable area of a widget (a hotzone), optionally marked with an icon ("maps", "video",
 * "audio", "link", ...; empty for none). The rectangle is in fractions of the page size.
 */
@DatabaseTable(tableName = WidgetControl.DB_TABLE_NAME)
public class WidgetControl {

    public static final String DB_TABLE_NAME = "widget_controls";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_ICON = "icon";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";

    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    /**
     * Not in the JSON; set when the edition is persisted.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreign = true, foreignAutoRefresh = true)
    public Widget mWidget;

    /**
     * Defaults to empty, so JSON without "icon" leaves no icon rather than null.
     */
    @SerializedName("icon")
    @DatabaseField(columnName = DB_COLUMN_ICON)
    public String mIcon = "";

    @SerializedName("x")
    @DatabaseField(columnName = DB_COLUMN_X)
    public float mX;

    @SerializedName("y")
    @DatabaseField(columnName = DB_COLUMN_Y)
    public float mY;

    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public float mWidth;

    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public float mHeight;

    /**
     * Throws instead of returning null while the control has no widget, for example when it was
     * parsed from JSON but not yet persisted.
     */
    public Widget getWidget() throws WidgetNotFoundException {
        if (mWidget == null) {
            throw new WidgetNotFoundException();
        }
        return mWidget;
    }

    /**
     * Goes through getWidget, so a missing widget throws WidgetNotFoundException rather than a
     * NullPointerException.
     */
    public long getWidgetId() throws WidgetNotFoundException {
        return getWidget().mId;
    }
}
