package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the download of an edition was cancelled.
 */
public class EditionDownloadCancelledEvent extends DownloadEvent {

    public EditionDownloadCancelledEvent(long editionId) {
        // Only the id is carried. Subscribers match it against their own edition.
        super(editionId);
    }
}
