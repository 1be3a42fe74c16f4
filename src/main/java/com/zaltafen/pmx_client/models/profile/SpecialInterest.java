/*
 * Maps one entry of the profile's "special_interests" JSON to a row of the special_interests
 * table. Gson and ORMLite fill the same fields, and the server id is the primary key.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A link of the profile listed in the reader toolbar, opened in the web view or the browser.
 */
@DatabaseTable(tableName = SpecialInterest.DB_TABLE_NAME)
public class SpecialInterest extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "special_interests";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";
    public static final String DB_COLUMN_IS_EXTERNAL_LINK = "is_external_link";
    public static final String DB_COLUMN_POSITION = "position";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;

    /**
     * Read from the JSON key "external" but stored as is_external_link; nothing in this class acts
     * on the flag.
     */
    @SerializedName("external")
    @DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL_LINK)
    public boolean mIsExternalLink;

    /**
     * Stored as received; this class neither sorts by it nor checks it for duplicates.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    @Override
    public long getId() {
        return mId;
    }
}
