package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Posted when the server answered that the edition did not change.
 */
public class EditionDidNotChangeEvent extends DownloadEvent {

    public final Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition) {
        // The id is read from the edition, so the edition must not be null.
        super(edition.mId);
        mEdition = edition;
    }
}
