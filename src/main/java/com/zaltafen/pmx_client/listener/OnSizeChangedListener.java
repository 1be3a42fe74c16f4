package com.zaltafen.pmx_client.listener;

/**
 * Callback of a view whose size changed.
 */
public interface OnSizeChangedListener {

    /**
     * Gets only the new size; the previous size is not passed on.
     */
    void onSizeChanged(int width, int height);
}
