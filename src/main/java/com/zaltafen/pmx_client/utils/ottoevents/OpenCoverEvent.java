package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the kiosk to open the cover of an edition in the reader.
 */
public class OpenCoverEvent {

    /**
     * Id of the edition whose cover the reader opens. It is fixed when the event is built.
     */
    public final long mEditionId;

    public OpenCoverEvent(long editionId) {
        mEditionId = editionId;
    }
}
