package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Base of the events of an edition download; carries the edition id.
 */
public abstract class DownloadEvent {

    /**
     * Shared by all download events, so subscribers can ignore events for other editions.
     */
    public final long mEditionId;

    protected DownloadEvent(long editionId) {
        mEditionId = editionId;
    }

    public long getEditionId() {
        return mEditionId;
    }
}
