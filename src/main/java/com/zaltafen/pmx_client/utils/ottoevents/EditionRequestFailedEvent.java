package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the edition request failed; carries the error message.
 */
public class EditionRequestFailedEvent extends DownloadEvent {

    public final String mMessage;

    public EditionRequestFailedEvent(long editionId, String message) {
        super(editionId);
        // The message is kept exactly as given, and no text is added.
        mMessage = message;
    }
}
