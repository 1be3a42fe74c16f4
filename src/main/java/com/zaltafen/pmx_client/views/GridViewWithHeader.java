/*
 * A GridView that reports how far its content has scrolled to an optional ScrollCallback, and
 * passes touches on to GridView only below a set y offset. The scroll amount comes from the first
 * child's top edge, not from the view's own scroll position.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class GridViewWithHeader extends GridView {

    private ScrollCallback mCallback;
    private int mTouchOffset;

    public GridViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mCallback != null) {
            // The callback gets the negated value: a child top of -40 gives getGridScrollY 40, so
            // the callback receives -40.
            mCallback.onScrollChanged(-getGridScrollY());
        }
    }

    public int getGridScrollY() {
        View child = getChildAt(getFirstVisiblePosition());
        int scrollY;

        // When there is no child, or the child's top sits below the view's top (for example 10,
        // giving -10), the view height is returned instead.
        if (child != null) {
            scrollY = -child.getTop();

            if (scrollY < 0) {
                scrollY = getHeight();
            }
        } else {
            scrollY = getHeight();
        }

        return scrollY;
    }

    public void setScrollCallback(ScrollCallback callback) {
        mCallback = callback;
    }

    public void setTouchOffset(int offset) {
        this.mTouchOffset = offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isSuperClassWantProcessTouchEvents;

        // Touches at or above the offset (y no greater than mTouchOffset) never reach GridView.
        // The call below asks the parent views not to take over the gesture.
        if (event.getY() > mTouchOffset) {
            isSuperClassWantProcessTouchEvents = super.onTouchEvent(event);
        } else {
            requestDisallowInterceptTouchEvent(true);
            isSuperClassWantProcessTouchEvents = false;
        }

        return isSuperClassWantProcessTouchEvents;
    }

    public interface ScrollCallback {

        void onScrollChanged(final int scrolledTop);
    }
}
