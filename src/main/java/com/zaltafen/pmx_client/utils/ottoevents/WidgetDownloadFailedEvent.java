package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the file of a widget could not be downloaded.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {

    /**
     * Widget whose file failed to download. The edition id goes to DownloadEvent.
     */
    public final long mWidgetId;

    public WidgetDownloadFailedEvent(long editionId, long widgetId) {
        super(editionId);
        mWidgetId = widgetId;
    }
}
