package com.zaltafen.pmx_client.activities.reader;

import android.net.Uri;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Shows the online content of classic, maps and gallery widgets; a maps widget may hold an
 * address instead of a URL.
 */
public class WidgetActivity extends WebViewWidgetActivity {

    private static final String MAPS_URL = "https://maps.google.com/maps?q=";

    @Override
    protected String getUrl(Widget widget) {
        String content = widget.mContent == null ? "" : widget.mContent;
        return widget.getType() == WidgetType.MAPS && !URLUtil.isNetworkUrl(content)
                ? MAPS_URL + Uri.encode(content)
                : content;
    }
}
