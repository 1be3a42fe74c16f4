package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Posted when the edition JSON was parsed and stored.
 */
public class EditionParsedEvent extends DownloadEvent {

    public final Edition mEdition;

    public EditionParsedEvent(Edition edition) {
        // The id is read from the edition, so the edition must not be null.
        super(edition.mId);
        mEdition = edition;
    }
}
