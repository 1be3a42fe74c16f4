package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Callback for the download of a single widget file.
 */
public interface DownloadListener {

    /**
     * Called once per widget whose file has been downloaded.
     */
    void onWidgetDownloaded(Widget widget);
}
