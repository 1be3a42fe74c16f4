package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Carries the description of the cover whose info button was clicked.
 */
public class CoverInfoEvent {

    /**
     * Set once and final, so every subscriber sees the same description.
     */
    public final String mDescription;

    public CoverInfoEvent(String description) {
        mDescription = description;
    }
}
