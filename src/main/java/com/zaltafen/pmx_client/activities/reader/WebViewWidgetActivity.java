/*
 * Loads the widget named by the intent's id from the database and opens its content as a URL in an
 * in-app WebView with JavaScript turned on. If no widget is found, it shows a toast and closes.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * Opens the URL of an internal URL widget in the app's own web view.
 */
public class WebViewWidgetActivity extends Activity {

    private static final String LOG_TAG = WebViewWidgetActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reader_web_view_activity);
        ArticleActivity.initCloseButton(this);
        // Without the extra the id is -1, which goes to the database lookup.
        tryLoadWidget(getIntent().getLongExtra(ArticleActivity.INTENT_KEY_WIDGET_ID, -1));
    }

    private void tryLoadWidget(long widgetId) {
        try {
            loadWidget(DatabaseHelper.getWidget(widgetId));
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLoadWidget ::", e);
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
            // Only WidgetNotFoundException is caught here; other exceptions from the lookup or the
            // load are not.
            finish();
        }
    }

    private void loadWidget(Widget widget) {
        WebView webView = (WebView) findViewById(R.id.reader_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this web view instead of starting a browser.
        webView.setWebViewClient(new WebViewClient());
        load(webView, widget);
    }

    protected void load(WebView webView, Widget widget) {
        // The widget's content field holds the URL to open; subclasses can override this method to
        // load the widget differently.
        webView.loadUrl(widget.mContent);
    }
}
