/*
 * Media controller that adds a full-screen button at the top end of its frame when it is anchored;
 * the button calls the listener set beforehand.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.zaltafen.pmx_client.R;

/**
 * Media controller of inline page videos with an extra button that opens the video full screen.
 */
public class PMXMediaController extends MediaController {

    private View.OnClickListener mOnFullScreenClickListener;

    public PMXMediaController(Context context) {
        super(context);
    }

    public void setOnFullScreenClickListener(View.OnClickListener listener) {
        // Must be set before setAnchorView, since the button takes the listener when it is
        // created; a later call does not reach an existing button.
        mOnFullScreenClickListener = listener;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        Button fullScreenButton = new Button(getContext());
        fullScreenButton.setText(R.string.video_full_screen);
        fullScreenButton.setOnClickListener(mOnFullScreenClickListener);
        // Added after super.setAnchorView has set up the controller's own content, so the button
        // is drawn above it.
        addView(fullScreenButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }
}
