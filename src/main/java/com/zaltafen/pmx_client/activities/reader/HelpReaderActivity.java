package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zaltafen.pmx_client.R;

/**
 * Help screen of the reader: how to turn pages, zoom, open hotzones and the navigation.
 */
public class HelpReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before setContentView, as requestWindowFeature requires. The layout provides the close
        // button wired below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_reader_activity);
        ArticleActivity.initCloseButton(this);
    }
}
