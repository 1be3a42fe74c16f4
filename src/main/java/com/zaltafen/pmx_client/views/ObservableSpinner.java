package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its listener when its dropdown opens and when it closes again.
 */
public class ObservableSpinner extends Spinner {

    private Listener mListener;
    private boolean mIsOpened;

    public interface Listener {
        void onOpened();

        void onClosed();
    }

    public ObservableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // Set before the dropdown opens, so that the next regain of window focus counts as its
        // close.
        mIsOpened = true;
        if (mListener != null) {
            mListener.onOpened();
        }
        return super.performClick();
    }

    /**
     * The window gets its focus back when the dropdown closes, whether an item was picked or not.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only a focus regain after performClick counts. Clearing the flag makes onClosed fire
        // once per opening, and other focus changes are ignored.
        if (mIsOpened && hasWindowFocus) {
            mIsOpened = false;
            if (mListener != null) {
                mListener.onClosed();
            }
        }
    }
}
