package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

/**
 * One page of an edition: its image and the widgets on it.
 */
@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page {

    public static final String DB_TABLE_NAME = "pages";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_INDEX = "page_index";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";

    /**
     * The server's id, stored as the primary key as given rather than generated.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * Not in the JSON; set when the edition is persisted. Read from the database it holds only
     * the edition id.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true)
    public Edition mEdition;

    /**
     * 0-based place of the page in the edition.
     */
    @SerializedName("index")
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;

    /**
     * 1-based page number, as printed and as the server's search results give it.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    /**
     * Server URL of the image; the local copy lies at getImagePath.
     */
    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    /**
     * Only filled by Gson; a page read from the database loads its widgets from the widgets table.
     */
    @SerializedName("widgets")
    public List<Widget> mWidgets;

    /**
     * A page without an edition throws here, and so does getImagePath.
     */
    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mId;
    }

    /**
     * The file is named by edition id and page id, so the edition must be set.
     */
    public String getImagePath() throws EditionNotFoundException {
        return FileHelper.getPathToPage(getEditionId(), mId);
    }

    /**
     * Prefers the parsed list, so a parsed page works before it is stored. An empty parsed list is
     * returned as is, without a database lookup.
     */
    public List<Widget> getWidgets() {
        return mWidgets != null ? mWidgets : DatabaseHelper.getAllWidgetsOfPage(mId);
    }
}
