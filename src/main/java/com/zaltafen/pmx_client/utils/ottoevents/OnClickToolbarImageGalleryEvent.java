package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the images icon of the reader toolbar was clicked.
 */
public class OnClickToolbarImageGalleryEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarImageGalleryEvent(View view, long editionId) {
        // This is the clicked view. The event should not outlive the screen that holds it.
        mView = view;
        mEditionId = editionId;
    }
}
