package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the image of a page was downloaded.
 */
public class PageDownloadedEvent extends DownloadEvent {

    /**
     * Page whose image is now downloaded. The edition id goes to DownloadEvent.
     */
    public final long mPageId;

    public PageDownloadedEvent(long editionId, long pageId) {
        super(editionId);
        mPageId = pageId;
    }
}
