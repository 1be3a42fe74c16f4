/*
 * Callback for a vertical swipe, with one method for each direction.
 */
package com.zaltafen.pmx_client.listener;

public interface MovementGestureListener {

    void onSwipedUp();

    void onSwipedDown();
}
