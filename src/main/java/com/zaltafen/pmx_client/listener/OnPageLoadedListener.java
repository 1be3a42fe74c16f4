package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.views.ImageZoomView;

/**
 * Callback of the task that loads a page bitmap into its view.
 */
public interface OnPageLoadedListener {

    /**
     * Receives the view that now shows the bitmap; a failure passes no cause.
     */
    void onPageBitmapLoaded(ImageZoomView imageView);

    void onPageLoadingFailed();
}
