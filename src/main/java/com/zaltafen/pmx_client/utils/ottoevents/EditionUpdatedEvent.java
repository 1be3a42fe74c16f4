package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the stored data of an edition was updated.
 */
public class EditionUpdatedEvent extends DownloadEvent {

    public EditionUpdatedEvent(long editionId) {
        // Only the id is carried. Subscribers reload the stored edition themselves.
        super(editionId);
    }
}
