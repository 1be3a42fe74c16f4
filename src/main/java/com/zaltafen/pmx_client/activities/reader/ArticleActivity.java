/*
 * Shows HTML text in a full-screen text view with a close button. The text comes from the intent:
 * a direct text extra if present, otherwise the content of the widget whose id is in the extras,
 * read from the database. The static close-button helper is also used by the other reader
 * activities.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * Text mode: shows the article of a text widget, or a text handed over directly while the
 * edition is still being updated.
 */
public class ArticleActivity extends Activity {

    private static final String LOG_TAG = ArticleActivity.class.getSimpleName();
    public static final String INTENT_KEY_WIDGET_ID = "widget_id";
    public static final String INTENT_KEY_ARTICLE_TEXT = "intent_key_article_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.article_activity);
        initCloseButton(this);

        TextView articleText = (TextView) findViewById(R.id.article_activity_text);
        // Whether the user may select and copy the text is a branding flag.
        articleText.setTextIsSelectable(Branding.getBoolean("reader_selectable_text_mode_enabled"));
        // The stored text is HTML and is rendered to styled text, not shown raw.
        articleText.setText(Html.fromHtml(getArticleText()));
    }

    /**
     * Any activity passed in must have a view with id reader_activity_close_button in its layout,
     * or findViewById returns null here.
     */
    static void initCloseButton(final Activity activity) {
        activity.findViewById(R.id.reader_activity_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    private String getArticleText() {
        String text = getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT);
        // A direct text takes precedence over a widget id; without either extra, the id falls back
        // to -1 for the lookup.
        return text != null ? text : tryGetWidgetContent(getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, -1));
    }

    private String tryGetWidgetContent(long widgetId) {
        try {
            String content = DatabaseHelper.getWidget(widgetId).mContent;
            // A widget without content becomes an empty string, so Html.fromHtml always gets a
            // string.
            return content == null ? "" : content;
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetWidgetContent ::", e);
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
            // finish only takes effect after onCreate returns, so the empty string is still set as
            // the text before the screen closes.
            finish();
            return "";
        }
    }
}
