package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * The kiosk help: an overlay naming the kiosk's controls. A tap anywhere closes it.
 */
public class HelpKioskActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_kiosk_activity);
        findViewById(R.id.help_kiosk_container).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any click closes the overlay, whichever view sent it.
        finish();
    }
}
