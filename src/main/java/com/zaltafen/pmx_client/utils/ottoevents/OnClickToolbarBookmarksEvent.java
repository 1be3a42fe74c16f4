package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the bookmarks icon of the reader toolbar was clicked.
 */
public class OnClickToolbarBookmarksEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarBookmarksEvent(View view, long editionId) {
        // This is the clicked view, so keeping the event also keeps that view alive.
        mView = view;
        mEditionId = editionId;
    }
}
