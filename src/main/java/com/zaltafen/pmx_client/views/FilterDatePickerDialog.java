/*
 * Shows a DatePicker in a dialog with no title, sized to part of the screen width, with OK and
 * Cancel buttons. The listener given at construction goes to DatePicker.init, so each date change
 * reaches the caller as it happens, and OK only closes the dialog. The caller sets the start date
 * and limits through the DatePickerOverlay methods, and setSelectedDate must run before Cancel,
 * because Cancel sends the stored year and month back to the listener with day 1.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.DatePicker;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.utils.UiUtils;

public class FilterDatePickerDialog extends Dialog implements View.OnClickListener, DatePickerOverlay {

    private static final String LOG_TAG = FilterDatePickerDialog.class.getSimpleName();

    private DatePicker mDatePicker;
    private int mSelectedYear;
    private int mSelectedMonth;
    private DatePicker.OnDateChangedListener mOnDateChangedListener;

    public FilterDatePickerDialog(Context context, DatePicker.OnDateChangedListener onDateChangedListener) {
        super(context);

        this.mOnDateChangedListener = onDateChangedListener;

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_date_picker_dialog);

        setDialogWidth();

        initViews();
    }

    private void setDialogWidth() {
        // Get screen width
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, a screen 1080 px wide gives 864 px; the cast drops any fraction, so 1081 px
        // gives 864 as well.
        int width = (int) (metrics.widthPixels * 0.8);

        getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        initDatePicker();

        initButtons();
    }

    private void initDatePicker() {
        // This depends on setContentView having run in the constructor, or findViewById has no
        // layout to search.
        mDatePicker = (DatePicker) findViewById(R.id.filter_date_picker_dialog_date_picker);

        UiUtils.trySetDatePickerDividerColor(mDatePicker, R.color.active);
        UiUtils.tryRemoveDayScroller(mDatePicker);
    }

    private void initButtons() {
        initButton(R.id.filter_date_picker_dialog_ok_button);
        initButton(R.id.filter_date_picker_dialog_cancel_button);
    }

    private void initButton(int buttonId) {
        View button = findViewById(buttonId);
        // Both buttons share this listener, and onClick tells them apart by view id.
        button.setOnClickListener(this);
    }

    @Override
    public void setSelectedDate(int year, int month, int day) {
        // The year and month are kept so that Cancel can report them again later; the day is not
        // stored.
        mSelectedYear = year;
        mSelectedMonth = month;
        // Passing the listener here makes the picker report every later change straight to the
        // caller.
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

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Any id other than the OK button, including Cancel, takes the cancel path.
        if (v.getId() == R.id.filter_date_picker_dialog_ok_button)
            onClickOK();
        else
            onClickCancel();
    }

    private void onClickOK() {
        dismiss();
    }

    private void onClickCancel() {
        // The listener gets the year and month from the last setSelectedDate with the day fixed at
        // 1; if setSelectedDate never ran, both are 0.
        if (mOnDateChangedListener != null)
            mOnDateChangedListener.onDateChanged(mDatePicker, mSelectedYear, mSelectedMonth, 1);

        dismiss();
    }

}
