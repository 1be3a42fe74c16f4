package com.zaltafen.pmx_client.activities.reader;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Shows classic, maps and gallery widgets online: a URL as it is, a "geo:" position on a map, the
 * widget's file, or else its HTML content.
 */
public class WidgetActivity extends WebViewWidgetActivity {

    private static final String MAPS_URL = "https://maps.google.com/maps?q=";
    private static final String GEO_SCHEME = "geo:";

    @Override
    protected void load(WebView webView, Widget widget) {
        // A null content counts as empty, so such a widget falls through to its file or to an
        // empty HTML page.
        String content = widget.mContent == null ? "" : widget.mContent;
        // Order matters: a network URL is loaded as it is, even for a maps widget.
        if (URLUtil.isNetworkUrl(content)) {
            webView.loadUrl(content);
        } else if (widget.getType() == WidgetType.MAPS) {
            // Every "geo:" is removed, not just a leading one; e.g. "geo:52.5,13.4" becomes
            // q=52.5%2C13.4.
            webView.loadUrl(MAPS_URL + Uri.encode(content.replace(GEO_SCHEME, "")));
        } else if (!TextUtils.isEmpty(widget.mFileUrl)) {
            webView.loadUrl(widget.mFileUrl);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }
}
