package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Bookmark ribbon at the top right corner of the page image. Selected means the page is
 * bookmarked; it slides away while the page is zoomed in.
 */
public class PmxBookmarkButton extends TextView {

    private static final long ANIMATION_DURATION = 300;

    private boolean mIsPositionSet;
    private int mNormalPageRightMargin;
    private int mLastPageRightMargin;

    public PmxBookmarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isAllowed() {
        return Branding.getBoolean("bookmarks_enabled");
    }

    public void showIfAllowed() {
        setVisibility(isAllowed() ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void animateInIfAllowed() {
        if (isAllowed()) {
            // Starts one full height above its place, so it slides down into view.
            setTranslationY(-getHeight());
            setVisibility(View.VISIBLE);
            animate().translationY(0).setDuration(ANIMATION_DURATION);
        }
    }

    public void animateIfAllowed(ZoomMode zoomMode) {
        if (isAllowed()) {
            // Only ZOOMED_OUT brings the ribbon back. Every other zoom mode slides it up by its
            // own height, out of sight.
            animate().translationY(zoomMode == ZoomMode.ZOOMED_OUT ? 0 : -getHeight()).setDuration(ANIMATION_DURATION);
        }
    }

    public boolean isPositionSet() {
        return mIsPositionSet;
    }

    /**
     * Places the ribbon at the right edge of the shown page image: the single page, or the left
     * page of a spread when the last page stands alone on the left.
     */
    public void calcPosition(ImageZoomView imageView) {
        // Without a drawable or before layout there is nothing to measure. mIsPositionSet keeps
        // its old value, so callers can try again.
        if (imageView.getDrawable() == null || imageView.getWidth() == 0) {
            return;
        }
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        float imageWidth = imageView.getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        // The gap between the image's right edge and the view's right edge. E.g. view 1000 wide,
        // translation 100, image 800 wide: margin 100. It is held at 0 when the image reaches past
        // the view.
        mNormalPageRightMargin = Math.max(0, (int) (imageView.getWidth() - values[Matrix.MTRANS_X] - imageWidth));
        // Half the image further left, which is the right edge of the left page. With the numbers
        // above: 100 + 400 = 500.
        mLastPageRightMargin = mNormalPageRightMargin + (int) (imageWidth / 2);
        mIsPositionSet = true;
    }

    public void setNormalPagePosition() {
        setRightMargin(mNormalPageRightMargin);
    }

    public void setLastPagePosition() {
        setRightMargin(mLastPageRightMargin);
    }

    private void setRightMargin(int rightMargin) {
        // The cast requires the button to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.rightMargin = rightMargin;
        // Setting the params again makes the new margin take effect in the next layout.
        setLayoutParams(params);
    }
}
