package com.zaltafen.pmx_client.models.edition;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.List;

/**
 * Interactive content of a page. The rectangle (x, y, width, height) is given in fractions of the
 * page's width and height. The content depends on the type: HTML for text, the URL for links, the
 * address for e-mail, the page id for page links.
 */
@DatabaseTable(tableName = Widget.DB_TABLE_NAME)
public class Widget {

    /**
     * Value of WidgetControl.mIcon that hasMapsIcon looks for.
     */
    public static final String ICON_MAPS = "maps";

    public static final String DB_TABLE_NAME = "widgets";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_CONTENT = "content";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_FILE_URL = "file_url";
    public static final String DB_COLUMN_DATA_HOLDER_ID = "data_holder_id";

    /**
     * The server's id, stored as the primary key as given; the widget's file is named by it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * Not in the JSON; set when the edition is persisted.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    public Page mPage;

    @SerializedName("type")
    @DatabaseField(columnName = DB_COLUMN_TYPE)
    public String mType;

    @SerializedName("content")
    @DatabaseField(columnName = DB_COLUMN_CONTENT)
    public String mContent;

    /**
     * Fractions of the page size. E.g. x 0.5 and width 0.25 on a page 1000 px wide give a box from
     * 500 to 750 px.
     */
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
     * The file of image, image clipping, video and audio widgets.
     */
    @SerializedName("file")
    @DatabaseField(columnName = DB_COLUMN_FILE_URL)
    public String mFileUrl;

    /**
     * Auto-refreshed, so a widget read from the database comes with its data holder; null when the
     * JSON has no data.
     */
    @SerializedName("data")
    @DatabaseField(columnName = DB_COLUMN_DATA_HOLDER_ID, foreign = true, foreignAutoRefresh = true)
    public WidgetDataHolder mDataHolder;

    /**
     * Only filled by Gson; a widget read from the database loads its controls from their table.
     */
    @SerializedName("controls")
    public List<WidgetControl> mControls;

    /**
     * Converts the stored key on every call; getTypeAsString returns the raw key.
     */
    public WidgetType getType() {
        return WidgetType.fromKey(mType);
    }

    public String getTypeAsString() {
        return mType;
    }

    /**
     * Without a parsed list, each call queries the database again, so hasMapsIcon costs one query
     * for a stored widget.
     */
    public List<WidgetControl> getWidgetControls() {
        return mControls != null ? mControls : DatabaseHelper.getWidgetControlsOfWidget(mId);
    }

    public boolean hasMapsIcon() {
        for (WidgetControl widgetControl : getWidgetControls()) {
            if (ICON_MAPS.equals(widgetControl.mIcon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Image files are downloaded with the edition; video and audio only when they are opened.
     */
    public boolean isDownloadableWidget() {
        WidgetType type = getType();
        // An image type without a file URL is not downloadable.
        return (type == WidgetType.IMAGE || type == WidgetType.IMAGE_CLIPPING) && !TextUtils.isEmpty(mFileUrl);
    }

    /**
     * Only internal URL widgets open in the app's web view.
     */
    public boolean isExternalBrowserWidget() {
        // Returns true for every other type, not only for link types.
        return getType() != WidgetType.URL_INTERN;
    }

    /**
     * Any failure, such as a missing page or edition, counts as no file on disk.
     */
    public boolean hasResourceOnDisk() {
        try {
            return FileHelper.isExisting(getFilePath());
        } catch (Exception e) {
            return false;
        }
    }

    public Page getPage() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage;
    }

    public long getPageId() throws PageNotFoundException {
        return getPage().mId;
    }

    public int getPageIndex() throws PageNotFoundException {
        return getPage().mIndex;
    }

    public int getPagePosition() throws PageNotFoundException {
        return getPage().mPosition;
    }

    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        return getPage().getEditionId();
    }

    /**
     * The path is built from the edition id and the widget id, so both the page and its edition
     * must be set.
     */
    public String getFilePath() throws EditionNotFoundException, PageNotFoundException {
        return FileHelper.getPathToWidget(getEditionId(), mId);
    }

    /**
     * The file as a file:// URI string, for media players.
     */
    public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException {
        return Uri.fromFile(new File(getFilePath())).toString();
    }

    /**
     * Throws when either the holder or its shared part is missing, so callers need not check both.
     */
    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        if (mDataHolder == null || mDataHolder.mSharedData == null) {
            throw new DataNotInJsonException("shared");
        }
        return mDataHolder.mSharedData;
    }
}
