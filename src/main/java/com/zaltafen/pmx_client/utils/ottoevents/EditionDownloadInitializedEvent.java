package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the file downloads of an edition were queued.
 */
public class EditionDownloadInitializedEvent extends DownloadEvent {

    public EditionDownloadInitializedEvent(long editionId) {
        // Only the id is carried. The queued files are not listed here.
        super(editionId);
    }
}
