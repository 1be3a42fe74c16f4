/*
 * Turns bookmarks into toolbar rows. The base adapter draws each row from the bookmark's thumbnail
 * path and its one-based page title. The delete glyph follows a flag that this class keeps and
 * that setDeleteMode switches. getPageIndex passes the bookmark's page lookup through, so a click
 * handler can turn a row into a page.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;

import java.util.List;

/**
 * Toolbar tab with the bookmarks of the edition; in delete mode a tap deletes a bookmark.
 */
public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {

    /**
     * This class keeps its own flag; the base adapter reads it only through isDeletable.
     */
    private boolean mIsInDeleteMode;

    public ToolbarBookmarkAdapter(List<Bookmark> bookmarks) {
        super(bookmarks);
    }

    @Override
    protected String getThumbnailPath(Bookmark bookmark) {
        return bookmark.getThumbnailPath();
    }

    @Override
    protected String getItemTitle(Context context, Bookmark bookmark) {
        try {
            // Page index 0 is shown as page 1. Any failure, such as a page missing from the
            // edition, leaves the title empty.
            return context.getString(R.string.toolbar_page_number, bookmark.getPageIndex() + 1);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected boolean isDeletable() {
        return mIsInDeleteMode;
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    /**
     * Only the flag changes here; rows show or hide the delete glyph the next time they are bound.
     */
    public void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
    }

    /**
     * The bookmarked page may be missing from a preview, which throws PageNotFoundException.
     */
    public int getPageIndex(int position) throws PageNotFoundException {
        // Unlike getItemTitle, this lets the exception through, so the caller decides what to do
        // with a missing page.
        return getItem(position).getPageIndex();
    }

    @Override
    public int getTitle() {
        return R.string.toolbar_title_bookmarks;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.BOOKMARK;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_bookmark;
    }
}
