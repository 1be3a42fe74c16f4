package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the file of a widget was downloaded.
 */
public class WidgetDownloadedEvent extends DownloadEvent {

    /**
     * Widget whose file is now downloaded. Read it through getWidgetId().
     */
    private final long mWidgetId;

    public WidgetDownloadedEvent(long editionId, long widgetId) {
        super(editionId);
        mWidgetId = widgetId;
    }

    public long getWidgetId() {
        return mWidgetId;
    }
}
