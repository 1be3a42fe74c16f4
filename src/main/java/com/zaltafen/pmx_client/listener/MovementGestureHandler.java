package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports mainly vertical flings as swipes up or down.
 */
public class MovementGestureHandler extends GestureDetector.SimpleOnGestureListener {

    private final MovementGestureListener mListener;

    public MovementGestureHandler(MovementGestureListener listener) {
        mListener = listener;
    }

    /**
     * Horizontal flings are ignored. Returns false so the touched view keeps its own scrolling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings faster vertically than horizontally count; equal speeds are ignored.
        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            // Screen y grows downward, so a negative velocity is a swipe up.
            if (velocityY < 0) {
                mListener.onSwipedUp();
            } else {
                mListener.onSwipedDown();
            }
        }
        return false;
    }
}
