package com.zaltafen.pmx_client.listener;

/**
 * Callback of a zoomable page when the user zooms in or back out.
 */
public interface OnInteractionChangedListener {

    enum ZoomMode {
        ZOOMED_IN, ZOOMED_OUT
    }

    /**
     * Reports only the switch between zoomed in and zoomed out, not each scale.
     */
    void onZoomChanged(ZoomMode zoomMode);
}
