package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the sharing icon of the reader toolbar was clicked.
 */
public class OnClickToolbarSharingEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarSharingEvent(View view, long editionId) {
        // This is the clicked view. Keeping the event also keeps that view and its screen alive.
        mView = view;
        mEditionId = editionId;
    }
}
