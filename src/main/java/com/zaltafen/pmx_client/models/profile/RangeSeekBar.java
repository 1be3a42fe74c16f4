/*
 * Draws a horizontal track with two round thumbs and lets touch move them to pick a sub-range of a
 * fixed numeric interval. Positions are kept as fractions 0..1; setters and touch tracking turn
 * values into clamped fractions, and getters turn them back and round to an Integer. A touch-down
 * picks the nearer thumb, moves drag it, and up or cancel ends the drag. The listener is told on
 * every move or once at release, depending on setNotifyWhileDragging.
 */
package com.zaltafen.pmx_client.models.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range between a fixed minimum and maximum. The thumb
 * nearest to a touch follows it; the thumbs never cross.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int THUMB_RADIUS_DP = 12;
    private static final int LINE_HEIGHT_DP = 4;

    private final T mAbsoluteMin;
    private final T mAbsoluteMax;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Selected values as fractions 0..1 of the range. */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;

    private int mRangeColor = Color.CYAN;
    private int mNoRangeColor = Color.GRAY;
    private boolean mNotifyWhileDragging;
    /**
     * Null while no drag is in progress; otherwise true for the minimum thumb and false for the
     * maximum, chosen on ACTION_DOWN.
     */
    private Boolean mIsDraggingMinThumb;
    private OnRangeSeekBarChangeListener<T> mListener;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        mAbsoluteMin = absoluteMin;
        mAbsoluteMax = absoluteMax;
        mDensity = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setRangeColor(int color) {
        mRangeColor = color;
        invalidate();
    }

    public void setNoRangeColor(int color) {
        mNoRangeColor = color;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    /**
     * Values outside the range are clamped; the minimum never passes the maximum.
     */
    public void setSelectedMinValue(T value) {
        // Clamping against mNormalizedMax keeps the thumbs from crossing: a minimum set above the
        // current maximum is parked at the maximum.
        mNormalizedMin = Math.min(toNormalized(value), mNormalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.max(toNormalized(value), mNormalizedMin);
        invalidate();
    }

    private double toNormalized(T value) {
        // A zero span (minimum equals maximum) maps every value to 0 instead of dividing by zero.
        // Example: range 10..20 and value 25 gives 1.5, which is clamped to 1.
        double span = mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue();
        if (span == 0) {
            return 0d;
        }
        double normalized = (value.doubleValue() - mAbsoluteMin.doubleValue()) / span;
        return Math.max(0d, Math.min(1d, normalized));
    }

    /**
     * Rounded, so the thumbs snap to whole steps.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = mAbsoluteMin.doubleValue() + normalized * (mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue());
        // Built as an Integer whatever T is. Example: range 0..100 at 0.347 gives 34.7, rounded to
        // 35.
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private float getThumbRadius() {
        return THUMB_RADIUS_DP * mDensity;
    }

    private float toScreenX(double normalized) {
        float padding = getThumbRadius();
        // Insets the track by one thumb radius at each end so thumbs at 0 and 1 stay inside the
        // view. Example: width 500 px and radius 36 px map 0.5 to 36 + 0.5 * 428 = 250.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double toNormalized(float screenX) {
        float padding = getThumbRadius();
        float width = getWidth() - 2 * padding;
        // Inverse of toScreenX, clamped so touches past either end pin the thumb there; a view
        // narrower than two radii yields 0 instead of dividing by a non-positive width.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (screenX - padding) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 dp when the width is unconstrained and otherwise takes the offered width;
        // the height is always three thumb radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * mDensity) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (3 * getThumbRadius()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float halfLine = LINE_HEIGHT_DP * mDensity / 2f;
        float minX = toScreenX(mNormalizedMin);
        float maxX = toScreenX(mNormalizedMax);

        mPaint.setColor(mNoRangeColor);
        // Draws the whole track in the unselected color first, then the selected part and both
        // thumbs on top of it; in the other order the grey track would cover the selection.
        canvas.drawRect(toScreenX(0), centerY - halfLine, toScreenX(1), centerY + halfLine, mPaint);
        mPaint.setColor(mRangeColor);
        canvas.drawRect(minX, centerY - halfLine, maxX, centerY + halfLine, mPaint);
        canvas.drawCircle(minX, centerY, getThumbRadius(), mPaint);
        canvas.drawCircle(maxX, centerY, getThumbRadius(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDraggingMinThumb = isNearerToMinThumb(event.getX());
                // Keeps parent views such as scroll containers from taking over the gesture during
                // a drag; this is undone on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                trackTouch(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Applies the last position before the drag state is cleared, because trackTouch
                // does nothing once mIsDraggingMinThumb is null.
                trackTouch(event.getX());
                mIsDraggingMinThumb = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!mNotifyWhileDragging) {
                    notifyListener();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * On equal distance the thumb that can move toward the touch is taken.
     */
    private boolean isNearerToMinThumb(float x) {
        float minDistance = Math.abs(x - toScreenX(mNormalizedMin));
        float maxDistance = Math.abs(x - toScreenX(mNormalizedMax));
        // On a tie, for example with both thumbs at one spot, a touch left of them takes the
        // minimum thumb and one at or to the right takes the maximum.
        return minDistance == maxDistance ? x < toScreenX(mNormalizedMin) : minDistance < maxDistance;
    }

    private void trackTouch(float x) {
        if (mIsDraggingMinThumb == null) {
            return;
        }
        double normalized = toNormalized(x);
        if (mIsDraggingMinThumb) {
            setSelectedMinValue(toValue(normalized));
        } else {
            setSelectedMaxValue(toValue(normalized));
        }
        if (mNotifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
