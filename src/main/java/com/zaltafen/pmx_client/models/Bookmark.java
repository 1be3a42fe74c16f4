/*
 * ORMLite row in the bookmarks table that links an edition and one of its pages. The page link is
 * refreshed when the row is read, while the edition link holds only its id. When a link is null,
 * the getters throw the not-found exceptions instead of returning a default. The thumbnail file is
 * named by the bookmark's own id.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * A bookmarked page of an edition, with a thumbnail of the page on disk.
 */
@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "bookmarks";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";

    /**
     * Assigned by the database on insert and 0 before that, so getThumbnailPath and deleteResource
     * point at this bookmark's file only once it is stored.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    /**
     * Holds only the edition id when read from the database.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true)
    public Edition mEdition;

    /**
     * foreignAutoRefresh loads the whole page row with the bookmark, so getPageIndex and
     * getPageImagePath work on a read bookmark without another query.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    public Page mPage;

    /**
     * ORMLite needs this no-argument constructor to build bookmarks from rows.
     */
    public Bookmark() {
    }

    public Bookmark(Edition edition, Page page) {
        mEdition = edition;
        mPage = page;
    }

    @Override
    public long getId() {
        return mId;
    }

    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mId;
    }

    public Page getPage() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage;
    }

    public int getPageIndex() throws PageNotFoundException {
        return getPage().mIndex;
    }

    /**
     * Also throws EditionNotFoundException when the page itself has no edition.
     */
    public String getPageImagePath() throws PageNotFoundException, EditionNotFoundException {
        return getPage().getImagePath();
    }

    public String getThumbnailPath() {
        return FileHelper.getPathToBookmarkThumbnail(mId);
    }

    /**
     * Deletes the thumbnail; a missing thumbnail is no error.
     */
    public void deleteResource() {
        FileHelper.deleteFile(getThumbnailPath());
    }
}
