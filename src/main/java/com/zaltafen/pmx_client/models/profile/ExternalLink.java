/*
 * Maps one entry of the profile's "external_links" JSON to a row of the external_links table. Gson
 * and ORMLite fill the same fields, and the server's id is the primary key instead of a generated
 * one.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A website of the profile, listed in the kiosk menu.
 */
@DatabaseTable(tableName = ExternalLink.DB_TABLE_NAME)
public class ExternalLink extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "external_links";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";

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
     * Gives AbstractDataObject the server id, which is also the row key.
     */
    @Override
    public long getId() {
        return mId;
    }
}
