/*
 * Horizontal determinate progress bar. animateProgress tweens its progress from the current value
 * to the target over 300 ms, and show and hide switch it between visible and gone.
 */
package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Thin horizontal bar of the reader counting the edition's files on disk.
 */
public class DownloadProgressBar extends ProgressBar {

    private static final long ANIMATION_DURATION = 300;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }

    public void animateProgress(int progress) {
        // The property name "progress" is resolved to setProgress(int) by reflection.
        ObjectAnimator.ofInt(this, "progress", getProgress(), progress).setDuration(ANIMATION_DURATION).start();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
