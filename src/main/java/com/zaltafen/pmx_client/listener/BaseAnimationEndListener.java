package com.zaltafen.pmx_client.listener;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only need the end of an animation.
 */
public abstract class BaseAnimationEndListener implements Animation.AnimationListener {

    /**
     * Left empty, so subclasses only have to implement onAnimationEnd.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
