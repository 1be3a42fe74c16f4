package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader to jump to the page of a bookmark.
 */
public class ToolbarBookmarkItemClickEvent {

    /**
     * Index of the bookmarked page to jump to. It is not a page id.
     */
    public final int mPageIndex;

    public ToolbarBookmarkItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
