/*
 * Draws one horizontal line per page as a centred row and repaints when the pager reports a new
 * page. setViewPager takes the pager's single listener slot set through setOnPageChangeListener,
 * so other code has to register through this view's setOnPageChangeListener to keep getting
 * scroll, selection and state callbacks. Adapter positions are stored raw and only turned into
 * line indices at draw time by getPageCount and getLineIndex.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * A row of short lines, one per page of a ViewPager, with the current page's line in the active
 * colour. It listens to the pager itself and passes every page change on. In circular mode the
 * two fake end pages are not counted and stand for the real pages they copy.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int LINE_WIDTH_DP = 16;
    private static final int GAP_DP = 6;
    private static final int STROKE_DP = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mIsCircular;
    private int mCurrentPage;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(STROKE_DP * mDensity);
    }

    public void enableCircularViewPager() {
        mIsCircular = true;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        // The current page is read once here; after that it changes only through onPageSelected.
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getPageCount() {
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        // A circular adapter has a fake copy at each end, so 2 are subtracted (5 items give 3
        // lines); with 2 items or fewer the count is used as it is.
        return mIsCircular && count > 2 ? count - 2 : count;
    }

    /**
     * With 3 real pages the positions 0..4 show the lines 2, 0, 1, 2, 0.
     */
    private int getLineIndex(int position, int pageCount) {
        // When not circular, when empty, or when the count was not reduced, positions map one to
        // one onto lines.
        if (!mIsCircular || pageCount == 0 || pageCount == mViewPager.getAdapter().getCount()) {
            return position;
        }
        // Adding pageCount keeps the left side non-negative for position 0, since Java's % keeps
        // the sign of the dividend.
        return (position - 1 + pageCount) % pageCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the stroke plus vertical padding; resolveSize respects an exact or at-most
        // limit from the parent.
        int height = (int) (STROKE_DP * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pageCount = getPageCount();
        // One page or none draws nothing.
        if (pageCount < 2) {
            return;
        }
        float lineWidth = LINE_WIDTH_DP * mDensity;
        float gap = GAP_DP * mDensity;
        // Left edge of the centred row; for example, 3 lines at density 2 are 3·32 + 2·12 = 120 px
        // wide, so in a 300 px view they start at 90.
        float left = (getWidth() - pageCount * lineWidth - (pageCount - 1) * gap) / 2f;
        float y = getHeight() / 2f;
        int current = getLineIndex(mCurrentPage, pageCount);
        for (int i = 0; i < pageCount; i++) {
            mPaint.setColor(getResources().getColor(i == current ? R.color.active : R.color.white));
            float x = left + i * (lineWidth + gap);
            canvas.drawLine(x, y, x + lineWidth, y, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The raw adapter position is stored and only mapped to a line in onDraw.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            // The listener gets the raw adapter position, including the fake end pages in circular
            // mode.
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
