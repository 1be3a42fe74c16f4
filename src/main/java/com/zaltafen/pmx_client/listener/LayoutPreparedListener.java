package com.zaltafen.pmx_client.listener;

import android.view.View;

/**
 * Callback once a view has been laid out and knows its size.
 */
public interface LayoutPreparedListener {

    /**
     * The view passed in has been laid out, so its width and height can be read.
     */
    void onLayoutPrepared(View preparedView);
}
