package com.zaltafen.pmx_client.interfaces;

/**
 * A date picker shown over the filter: a dialog on phones, a popup below its button on tablets.
 */
public interface DatePickerOverlay {

    void setSelectedDate(int year, int month, int day);

    /**
     * Limits for the selectable dates; setSelectedDate takes year, month and day instead.
     */
    void setMinDate(long minDate);

    void setMaxDate(long maxDate);

    int getHeight();

    int getWidth();

    boolean isShowing();

    void show();

    void dismiss();
}
