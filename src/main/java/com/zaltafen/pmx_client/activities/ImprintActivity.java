/*
 * Builds one button per ExternalLink read from the database and adds them to a container in the
 * dialog. Each button opens its own link's URL in an external browser.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.utils.ActivityLauncher;

/**
 * Lists the profile's external links (imprint, terms...); a tap opens the page in the browser.
 */
public class ImprintActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.imprint_activity_layout);
        ViewGroup container = (ViewGroup) findViewById(R.id.imprint_links_container);
        // Buttons appear in the order the database returns the links; an empty list leaves the
        // container empty.
        for (final ExternalLink externalLink : DatabaseHelper.getExternalLinks()) {
            Button button = new Button(this);
            button.setText(externalLink.mTitle);
            // The listener captures its own final externalLink, so each button opens the URL of
            // the link it was built for.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.launchExternalBrowser(ImprintActivity.this, externalLink.mUrl);
                }
            });
            container.addView(button);
        }
    }
}
