package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * Inline video of a page that keeps the video's aspect ratio inside the hotzone it covers.
 */
public class AspectRatioVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(Context context) {
        super(context);
        setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mVideoWidth = mediaPlayer.getVideoWidth();
        mVideoHeight = mediaPlayer.getVideoHeight();
        // The video size is known only once the player is prepared, so measuring must run again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the video is prepared, both sizes are 0 and the view fills the given box.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Fits the video into the given box: the side that would overflow is shortened.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Ratios are compared by cross-multiplying. For 1920x1080 in a 1000x1000 box, 1920000
            // > 1080000, so height becomes 562.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
