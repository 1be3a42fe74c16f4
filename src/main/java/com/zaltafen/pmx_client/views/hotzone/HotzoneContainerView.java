/*
 * Lays a page's hotzone views over the page image so they follow its zoom and pan. Hotzones of one
 * or two pages are loaded in a background task and installed in setHotzones. Whenever
 * setImageMatrix receives a new matrix, measure and layout map every hotzone's page rectangle
 * through it. getWidgetIdAt hit-tests points in the same coordinates as those mapped rectangles. A
 * highlight requested before loading finishes is remembered and replayed once the hotzones arrive.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of a page's hotzones, kept over the page image as it is zoomed and moved. Taps go
 * through to the image view, which asks this overlay for the widget under the finger.
 */
public class HotzoneContainerView extends ViewGroup {

    /**
     * Holds its own values: setImageMatrix copies the caller's matrix into it, so later changes by
     * the caller have no effect until the next call.
     */
    private final Matrix mImageMatrix = new Matrix();
    private float mOriginalImageScale = 1f;
    private int mPageWidth;
    private int mPageHeight;
    private boolean mIsTextModeEnabled = true;
    private List<HotzoneView> mHotzones = new ArrayList<HotzoneView>();
    /* A highlight asked for before the hotzones were loaded. */
    private long mPendingHighlightWidgetId = -1;

    public HotzoneContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initHotzonesAsync(final long primePageId, final long secondPageId) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<HotzoneView>>(new AutomatikInvokerTaskListener<List<HotzoneView>>() {
            @Override
            public void onTaskFinished(List<HotzoneView> hotzones) {
                setHotzones(hotzones);
            }
        }) {
            @Override
            protected List<HotzoneView> doInBackground() throws Exception {
                List<HotzoneView> hotzones = new ArrayList<HotzoneView>(DatabaseHelper.getHotzoneViewsOfPage(primePageId));
                for (HotzoneView hotzone : DatabaseHelper.getHotzoneViewsOfPage(secondPageId)) {
                    // Marks the hotzone so getPageRect shifts it one page width to the right, onto
                    // the second half of a spread.
                    hotzone.mIsSecondPage = true;
                    hotzones.add(hotzone);
                }
                return hotzones;
            }
        });
    }

    private void setHotzones(List<HotzoneView> hotzones) {
        removeAllViews();
        mHotzones = hotzones;
        for (HotzoneView hotzone : hotzones) {
            addView(hotzone);
        }
        requestLayout();
        // Replays a highlight asked for while the list was still empty; if the loaded list is
        // empty too, the id stays pending.
        animateHotzoneOfWidget(mPendingHighlightWidgetId);
    }

    /**
     * Without text mode, text hotzones neither open nor light up.
     */
    public void setTextModeEnabled(boolean isTextModeEnabled) {
        mIsTextModeEnabled = isTextModeEnabled;
    }

    public void setImageMatrix(Matrix imageMatrix, float originalImageScale, int pageWidth, int pageHeight) {
        mImageMatrix.set(imageMatrix);
        mOriginalImageScale = originalImageScale;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        requestLayout();
    }

    private RectF getViewRect(HotzoneView hotzone) {
        RectF rect = hotzone.getPageRect(mPageWidth, mPageHeight);
        // Page pixels are first scaled to the image's original fit, then mapped through the
        // current zoom matrix. For example, x 0.1 of a 1000 px page is 100, at scale 0.5 it is 50,
        // and a matrix translation of 20 puts it at 70.
        Matrix matrix = new Matrix();
        matrix.setScale(mOriginalImageScale, mOriginalImageScale);
        matrix.postConcat(mImageMatrix);
        matrix.mapRect(rect);
        return rect;
    }

    private boolean isActive(HotzoneView hotzone) {
        return mIsTextModeEnabled || !hotzone.isText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container fills whatever size its parent offers; each hotzone is measured exactly to
        // its mapped rectangle, truncated to whole pixels.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        for (HotzoneView hotzone : mHotzones) {
            RectF rect = getViewRect(hotzone);
            hotzone.measure(MeasureSpec.makeMeasureSpec((int) rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) rect.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (HotzoneView hotzone : mHotzones) {
            RectF rect = getViewRect(hotzone);
            hotzone.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }
    }

    /**
     * @return the id of the widget whose hotzone holds the point, or -1
     */
    public long getWidgetIdAt(float x, float y) {
        for (HotzoneView hotzone : mHotzones) {
            // The first match in list order wins, with primary-page hotzones ahead of second-page
            // ones; text hotzones are skipped while text mode is off.
            if (isActive(hotzone) && getViewRect(hotzone).contains(x, y)) {
                return hotzone.getWidgetId();
            }
        }
        return -1;
    }

    public HotzoneView getHotzoneView(long widgetId) throws HotzoneViewNotFoundException {
        for (HotzoneView hotzone : mHotzones) {
            if (hotzone.getWidgetId() == widgetId) {
                return hotzone;
            }
        }
        throw new HotzoneViewNotFoundException(widgetId);
    }

    public void animateAllHotzones() {
        for (HotzoneView hotzone : mHotzones) {
            if (isActive(hotzone)) {
                hotzone.animateHighlight();
            }
        }
    }

    public void animateHotzoneOfWidget(long widgetId) {
        // Keeps the id only while no hotzones are loaded; any call made after they are loaded
        // clears a pending request.
        mPendingHighlightWidgetId = mHotzones.isEmpty() ? widgetId : -1;
        for (HotzoneView hotzone : mHotzones) {
            if (hotzone.getWidgetId() == widgetId) {
                hotzone.animateHighlight();
            }
        }
    }
}
