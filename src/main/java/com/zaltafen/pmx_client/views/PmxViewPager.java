/*
 * ViewPager whose swiping can be switched off: while paging is disabled it neither intercepts nor
 * handles touches, so gestures stay with the page's child views.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the reader whose swiping is switched off while a page is zoomed in.
 */
public class PmxViewPager extends ViewPager {

    private boolean mIsPagingEnabled = true;

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        mIsPagingEnabled = isPagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, super is never called, so the pager neither claims a gesture from its
        // children nor starts a drag.
        return mIsPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsPagingEnabled && super.onTouchEvent(event);
    }
}
