package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the parsed edition could not be stored.
 */
public class EditionPersistingFailedEvent extends DownloadEvent {

    public EditionPersistingFailedEvent(long editionId) {
        // Only the id is carried. The cause of the failure is not included.
        super(editionId);
    }
}
