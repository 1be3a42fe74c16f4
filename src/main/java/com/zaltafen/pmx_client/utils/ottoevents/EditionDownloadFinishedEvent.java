package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when all files of an edition were downloaded.
 */
public class EditionDownloadFinishedEvent extends DownloadEvent {

    public EditionDownloadFinishedEvent(long editionId) {
        // Only the id is carried. Subscribers load the edition's files themselves.
        super(editionId);
    }
}
