package com.zaltafen.pmx_client.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.EventBusProvider;

/**
 * Base of the dialog activities: one shared header whose title and icon come from the extras
 * that ActivityLauncher.getDialogIntent puts, above the activity's own content.
 */
public abstract class BaseDialogActivity extends FragmentActivity {

    public static final String EXTRA_HEADER_TITLE = "dialog_header_title";
    public static final String EXTRA_HEADER_ICON = "dialog_header_icon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared frame is set first, because setDialogContentView inflates into its
        // dialog_content.
        setContentView(R.layout.dialog_activity_layout);
        initHeader();
    }

    private void initHeader() {
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.dialog_header_title)).setText(intent.getStringExtra(EXTRA_HEADER_TITLE));
        ((TextView) findViewById(R.id.dialog_header_icon)).setText(intent.getStringExtra(EXTRA_HEADER_ICON));
    }

    /**
     * Inflates the activity's own layout below the header.
     */
    protected void setDialogContentView(int layoutResId) {
        // With attachToRoot true, the views are added to dialog_content. Subclasses must call this
        // after super.onCreate.
        getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.dialog_content), true);
    }

    /**
     * Fragments restored with a recreated activity are not added twice.
     */
    protected void addFragmentIfNew(Bundle savedInstanceState, int containerId, Fragment fragment) {
        // Only on a first start. A restored activity already has its fragments back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
        }
    }

    /**
     * The @Subscribe methods of a dialog activity hear events only while it is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered in onPause to match onResume, so events posted while paused are missed.
        EventBusProvider.getInstance().unregister(this);
    }

    public void onClickCloseDialog(View view) {
        finish();
    }
}
