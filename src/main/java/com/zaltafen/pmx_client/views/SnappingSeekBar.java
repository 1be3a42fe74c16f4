/*
 * Stacks a SeekBar above an equal-width row of labels, one per item, and places the items on the
 * bar STEPS_PER_ITEM steps apart. When the finger lifts, the nearest item is computed from the
 * progress, the thumb is animated onto it and the listener is told. Progress set from code reports
 * nothing.
 */
package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar over a row of item labels whose thumb snaps to the nearest item when released; the
 * listener hears of the item the thumb snapped to.
 */
public class SnappingSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Seek bar steps between two neighbouring items.
     */
    private static final int STEPS_PER_ITEM = 100;
    private static final int ANIMATION_DURATION = 300;

    public interface OnItemSelectionListener {
        void onItemSelected(int itemIndex, String itemString);
    }

    private SeekBar mSeekBar;
    private LinearLayout mLabels;
    private String[] mItems = new String[0];
    private OnItemSelectionListener mListener;
    private boolean mIsTouched;

    public SnappingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mLabels = new LinearLayout(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mLabels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItems(String[] items) {
        mItems = items;
        // Item i sits at progress i × 100, so five items give max 400, and zero or one item gives
        // max 0.
        mSeekBar.setMax(Math.max(0, (items.length - 1) * STEPS_PER_ITEM));
        mLabels.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            TextView label = new TextView(getContext());
            label.setText(items[i]);
            // The end labels hug the bar's ends, and inner labels are centred in their equal share
            // of the row.
            label.setGravity(i == 0 ? Gravity.START : i == items.length - 1 ? Gravity.END : Gravity.CENTER_HORIZONTAL);
            mLabels.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        mListener = listener;
    }

    public void setProgressToIndex(int index) {
        mSeekBar.setProgress(index * STEPS_PER_ITEM);
    }

    public void setProgressToIndexAnimated(int index) {
        // Animates by calling SeekBar.setProgress through the "progress" property; no item is
        // reported, because onProgressChanged is empty.
        ObjectAnimator.ofInt(mSeekBar, "progress", index * STEPS_PER_ITEM).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * The item nearest to the thumb, e.g. progress 160 is item 2.
     */
    public int getSelectedItemIndex() {
        // Rounds half up: progress 149 gives 1.49 and item 1, while 150 gives item 2.
        return Math.round(mSeekBar.getProgress() / (float) STEPS_PER_ITEM);
    }

    /**
     * True while the user's finger is on the seek bar.
     */
    public boolean isTouched() {
        return mIsTouched;
    }

    /**
     * Left empty, so moves during a drag or an animation report nothing; only the lift in
     * onStopTrackingTouch does.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTouched = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsTouched = false;
        int index = getSelectedItemIndex();
        // Snaps the thumb from where it was released onto the item's exact step.
        setProgressToIndexAnimated(index);
        // Guards the empty item list, where progress 0 still yields index 0.
        if (mListener != null && index < mItems.length) {
            mListener.onItemSelected(index, mItems[index]);
        }
    }
}
