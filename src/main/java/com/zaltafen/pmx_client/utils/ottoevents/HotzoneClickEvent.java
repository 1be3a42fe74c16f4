package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a hotzone was tapped; carries the widget behind it.
 */
public class HotzoneClickEvent {

    private final long mWidgetId;

    public HotzoneClickEvent(long widgetId) {
        // Only the id is carried. The subscriber looks up the widget.
        mWidgetId = widgetId;
    }

    public long getWidgetId() {
        return mWidgetId;
    }
}
