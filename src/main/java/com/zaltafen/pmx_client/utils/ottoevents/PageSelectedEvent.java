package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the reader shows another page; carries its page index.
 */
public class PageSelectedEvent {

    /**
     * Position of the shown page in the reader. It is an index, not a page id.
     */
    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
