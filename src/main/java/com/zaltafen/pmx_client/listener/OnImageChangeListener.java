package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;

/**
 * Callback of a zoomable image view whenever its image matrix changes.
 */
public interface OnImageChangeListener {

    /**
     * Called after every change with the matrix now in use.
     */
    void onMatrixChanged(Matrix matrix);
}
