package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the search icon of the reader toolbar was clicked.
 */
public class OnClickToolbarSearchEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarSearchEvent(View view, long editionId) {
        // This is the clicked view, tied to the screen that posted the event.
        mView = view;
        mEditionId = editionId;
    }
}
