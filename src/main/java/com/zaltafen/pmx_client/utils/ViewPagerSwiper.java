package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Moves a pager one page on after every interval until stopSwiping; with a circular adapter this
 * runs round. The timer restarts when the user moves the pager and stops while the pager is
 * detached.
 */
public class ViewPagerSwiper implements View.OnAttachStateChangeListener {

    /**
     * Main looper, because the pager may only be changed on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ViewPager mViewPager;
    private int mSwipeIntervalInMillis;
    private boolean mIsSwiping;

    /**
     * Each run schedules the next, so swiping goes on until stopSwiping or detachment removes the
     * callback.
     */
    private final Runnable mSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            swipeToNextPage();
            scheduleNextSwipe();
        }
    };

    public ViewPagerSwiper(ViewPager viewPager, int swipeIntervalInMillis) {
        mViewPager = viewPager;
        mSwipeIntervalInMillis = swipeIntervalInMillis;
        // Attach events pause and resume the timer without calls from the owner.
        mViewPager.addOnAttachStateChangeListener(this);
    }

    public void startSwipingInfinitely() {
        mIsSwiping = true;
        scheduleNextSwipe();
    }

    public void stopSwiping() {
        mIsSwiping = false;
        mHandler.removeCallbacks(mSwipeRunnable);
    }

    public void setSwipeInterval(int swipeIntervalInMillis) {
        mSwipeIntervalInMillis = swipeIntervalInMillis;
        resetTimeInterval();
    }

    /**
     * The next swipe comes one full interval from now.
     */
    public void resetTimeInterval() {
        if (mIsSwiping) {
            scheduleNextSwipe();
        }
    }

    private void scheduleNextSwipe() {
        // Removed first, so at most one swipe is pending however often this is called.
        mHandler.removeCallbacks(mSwipeRunnable);
        // An interval of 0 or less halts swiping but keeps mIsSwiping. A later positive interval
        // resumes it.
        if (mSwipeIntervalInMillis > 0) {
            mHandler.postDelayed(mSwipeRunnable, mSwipeIntervalInMillis);
        }
    }

    private void swipeToNextPage() {
        // With 0 or 1 page nothing moves, but the timer keeps running.
        if (mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 1) {
            // Wraps after the last page, e.g. item 4 of 5 goes to 0.
            int next = (mViewPager.getCurrentItem() + 1) % mViewPager.getAdapter().getCount();
            mViewPager.setCurrentItem(next, true);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Resumes only if startSwipingInfinitely was called and stopSwiping was not.
        resetTimeInterval();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // mIsSwiping stays true, so reattaching resumes.
        mHandler.removeCallbacks(mSwipeRunnable);
    }
}
