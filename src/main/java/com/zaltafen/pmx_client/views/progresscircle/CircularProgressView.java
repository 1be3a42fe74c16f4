/*
 * Draws a fixed 270° stroked arc and spins the whole view once a second while it is actually
 * shown. Visibility changes and attaching to the window re-check whether the spin should run, and
 * detaching always stops it.
 */
package com.zaltafen.pmx_client.views.progresscircle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zaltafen.pmx_client.R;

/**
 * Indeterminate progress: a three-quarter arc in the active colour turning while shown.
 */
public class CircularProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private ObjectAnimator mRotation;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Converts 4 dp to pixels: for example, 8 px at density 2.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.active));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Called when this view or a parent is shown or hidden, however it was made visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRotation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRotation();
        super.onDetachedFromWindow();
    }

    private void updateRotation() {
        // isShown is false while this view or any ancestor is hidden, so hiding a parent stops the
        // spin as well.
        if (!isShown()) {
            stopRotation();
        } else if (mRotation == null) {
            mRotation = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            mRotation.setDuration(1000);
            mRotation.setRepeatCount(ValueAnimator.INFINITE);
            mRotation.setInterpolator(new LinearInterpolator());
            mRotation.start();
        }
    }

    private void stopRotation() {
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        // Insets by the stroke width so the stroke, which is centred on the arc's path, is not
        // clipped at the view's edges.
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Sweeps 270° clockwise from the 3 o'clock position; useCenter false leaves an open arc
        // rather than a wedge.
        canvas.drawArc(mBounds, 0, 270, false, mPaint);
    }
}
