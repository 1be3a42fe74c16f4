package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

/**
 * Tappable area of a widget on a page; its rectangle is given in fractions of the page size. It
 * is invisible until highlighted.
 */
public class HotzoneView extends View {

    private static final long HIGHLIGHT_DURATION = 1500;

    private final long mWidgetId;
    private final WidgetType mType;
    private final RectF mPageFractions;
    /**
     * Set by the container while loading. It shifts the rectangle right by one page width.
     */
    boolean mIsSecondPage;

    private HotzoneView(Context context, long widgetId, WidgetType type, float x, float y, float width, float height) {
        super(context);
        mWidgetId = widgetId;
        mType = type;
        // Stored as edges, e.g. x 0.1 and width 0.3 give left 0.1 and right 0.4.
        mPageFractions = new RectF(x, y, x + width, y + height);
        setBackgroundColor(context.getResources().getColor(R.color.reader_hotzone_highlight));
        setAlpha(0f);
    }

    public static HotzoneView createHotzoneView(WidgetControl widgetControl) throws WidgetNotFoundException {
        Widget widget = widgetControl.getWidget();
        return new HotzoneView(PMXApplication.getInstance(), widget.mId, widget.getType(),
                widgetControl.mX, widgetControl.mY, widgetControl.mWidth, widgetControl.mHeight);
    }

    public static HotzoneView createVideoHotzoneView(Widget videoWidget) {
        return new HotzoneView(PMXApplication.getInstance(), videoWidget.mId, WidgetType.VIDEO,
                videoWidget.mX, videoWidget.mY, videoWidget.mWidth, videoWidget.mHeight);
    }

    /**
     * Small targets win over large ones: text areas come last, video areas before them.
     */
    public int getTypePriority() {
        return mType == WidgetType.TEXT ? 0 : mType == WidgetType.VIDEO ? 1 : 2;
    }

    long getWidgetId() {
        return mWidgetId;
    }

    boolean isText() {
        return mType == WidgetType.TEXT;
    }

    /**
     * The rectangle in pixels of the original page images; a second page lies right of the first.
     */
    RectF getPageRect(int pageWidth, int pageHeight) {
        // E.g. page width 600 and left fraction 0.5 on the second page: 600 + 300 = 900.
        float offset = mIsSecondPage ? pageWidth : 0;
        return new RectF(offset + mPageFractions.left * pageWidth, mPageFractions.top * pageHeight,
                offset + mPageFractions.right * pageWidth, mPageFractions.bottom * pageHeight);
    }

    void animateHighlight() {
        // Cancels a running fade, so a repeated highlight restarts at full opacity.
        animate().cancel();
        setAlpha(1f);
        // Stays fully shown for 750 ms, then fades to 0 over 1500 ms.
        animate().alpha(0f).setStartDelay(HIGHLIGHT_DURATION / 2).setDuration(HIGHLIGHT_DURATION);
    }
}
