package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the thumbnail of a page was created.
 */
public class PageThumbnailCreatedEvent extends DownloadEvent {

    /**
     * Page whose thumbnail now exists. Read it through getPageId().
     */
    private final long mPageId;

    public PageThumbnailCreatedEvent(long editionId, long pageId) {
        super(editionId);
        mPageId = pageId;
    }

    public long getPageId() {
        return mPageId;
    }
}
