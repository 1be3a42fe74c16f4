package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader to jump to the page of an image.
 */
public class ToolbarImageItemClickEvent {

    /**
     * Index of the page that holds the chosen image. It is not a page id.
     */
    public final int mPageIndex;

    public ToolbarImageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
