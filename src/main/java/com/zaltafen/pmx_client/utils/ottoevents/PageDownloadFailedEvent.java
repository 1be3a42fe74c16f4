package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the image of a page could not be downloaded.
 */
public class PageDownloadFailedEvent extends DownloadEvent {

    /**
     * Page whose image failed to download. The edition id goes to DownloadEvent.
     */
    public final long mPageId;

    public PageDownloadFailedEvent(long editionId, long pageId) {
        super(editionId);
        mPageId = pageId;
    }
}
