package com.zaltafen.pmx_client.listener;

import android.support.v4.view.ViewPager;

/**
 * Makes a pager with a {@link com.zaltafen.pmx_client.adapters.base.BaseCircularViewPagerAdapter}
 * circular: once a fake end page has settled, the pager jumps without animation to the real page
 * it copies. Page changes are passed on to an optional listener.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private final ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Last selected position, checked once scrolling has come to rest.
     */
    private int mCurrentPosition;

    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
        // Starts from the pager's current item, so the position is judged correctly even before
        // any page is selected.
        mCurrentPosition = viewPager.getCurrentItem();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The jump waits for the idle state so a running scroll is not cut off. The jump itself
        // reports the real page through onPageSelected.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            jumpToRealPageIfOnFakePage();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Position 0 copies the last item (position count - 2), the last position copies the first
     * item (position 1).
     */
    private void jumpToRealPageIfOnFakePage() {
        // With fewer than three pages there is no real page between the fakes, so nothing jumps.
        // E.g. with count 5, the real pages are 1 to 3; position 0 jumps to 3 and position 4 jumps
        // to 1.
        int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count < 3) {
            return;
        }
        if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(count - 2, false);
        } else if (mCurrentPosition == count - 1) {
            mViewPager.setCurrentItem(1, false);
        }
    }
}
