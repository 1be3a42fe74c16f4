package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;

/**
 * Shows the publisher's imprint; its links and addresses are clickable.
 */
public class ImprintActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.imprint_activity_layout);
    }
}
