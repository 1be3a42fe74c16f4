/*
 * Puts the cover description string from the launching intent into the dialog's text view.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;

/**
 * Shows the description of a cover handed over as intent_extra_cover_description.
 */
public class CoverDescriptionActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.cover_description_activity_layout);
        TextView description = (TextView) findViewById(R.id.cover_description_text);
        // A missing extra gives null, which TextView shows as empty text.
        description.setText(getIntent().getStringExtra("intent_extra_cover_description"));
    }
}
