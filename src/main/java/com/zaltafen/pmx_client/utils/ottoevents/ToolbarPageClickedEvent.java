package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader to jump to a page chosen in the toolbar.
 */
public class ToolbarPageClickedEvent {

    /**
     * Index of the page chosen in the toolbar. It is not a page id.
     */
    public final int mPageIndex;

    public ToolbarPageClickedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
