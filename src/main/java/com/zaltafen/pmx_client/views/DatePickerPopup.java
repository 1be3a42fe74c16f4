/*
 * Inflates a popup that holds a DatePicker, restyles the picker's dividers and drops its day
 * column through UiUtils, and passes the DatePickerOverlay calls for selection and range straight
 * to the picker. The change listener is only attached to the picker by setSelectedDate, because
 * DatePicker.init is what installs it. show() sizes the popup to the anchor's width and to the
 * picker's measured height before dropping it below the anchor, and then reports that height.
 */
package com.zaltafen.pmx_client.views;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Month picker in a popup below its anchor button. Every change goes straight to the listener;
 * the size listener hears the popup height on show and 0 on dismiss.
 */
public class DatePickerPopup extends PopupWindow implements DatePickerOverlay, PopupWindow.OnDismissListener {

    private final View mAnchor;
    private final DatePicker mDatePicker;
    private final DatePicker.OnDateChangedListener mOnDateChangedListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    public DatePickerPopup(View anchor, DatePicker.OnDateChangedListener onDateChangedListener) {
        // Inflating with a null parent ignores the layout params of the layout's root; the popup
        // starts as wrap-content and gets its real size in show().
        super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.date_picker_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAnchor = anchor;
        mOnDateChangedListener = onDateChangedListener;
        mDatePicker = (DatePicker) getContentView().findViewById(R.id.date_picker_popup_date_picker);

        UiUtils.trySetDatePickerDividerColor(mDatePicker, R.color.active);
        UiUtils.tryRemoveDayScroller(mDatePicker);

        setBackgroundDrawable(new ColorDrawable(anchor.getResources().getColor(R.color.kiosk_toolbar_background)));
        setOnDismissListener(this);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    public void setSelectedDate(int year, int month, int day) {
        // init sets the date and installs the change listener in a single step, so no change
        // reaches mOnDateChangedListener before this has been called once. The month is 0-based,
        // as in Calendar.
        mDatePicker.init(year, month, day, mOnDateChangedListener);
    }

    @Override
    public void setMinDate(long minDate) {
        mDatePicker.setMinDate(minDate);
    }

    @Override
    public void setMaxDate(long maxDate) {
        mDatePicker.setMaxDate(maxDate);
    }

    /**
     * The popup is as wide as its anchor and as high as the picker needs.
     */
    @Override
    public void show() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mAnchor.getWidth(), View.MeasureSpec.EXACTLY);
        // The content is measured at the anchor's exact width with unlimited height, so the
        // measured height is what the picker needs at that width; for example, a 400 px anchor
        // yields a 400 px wide popup exactly as tall as the picker asks for at 400 px.
        getContentView().measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        setWidth(mAnchor.getWidth());
        setHeight(getContentView().getMeasuredHeight());
        showAsDropDown(mAnchor);
        // getHeight returns the value set just above, not a size read back from the shown window.
        notifySizeChanged(getHeight());
    }

    @Override
    public void onDismiss() {
        notifySizeChanged(0);
    }

    private void notifySizeChanged(int height) {
        if (mOnSizeChangedListener != null) {
            // The width passed on is the popup width, which equals the anchor width after show().
            // Without a listener the notification is dropped.
            mOnSizeChangedListener.onSizeChanged(getWidth(), height);
        }
    }
}
