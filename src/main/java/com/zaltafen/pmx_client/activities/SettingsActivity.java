package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.DebugBrandingSettingsFragment;
import com.zaltafen.pmx_client.fragments.SettingsFragment;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Settings dialog; debug builds also list the branding flags below the settings.
 */
public class SettingsActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a window that watches outside touches gets ACTION_OUTSIDE (see onTouchEvent).
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setDialogContentView(R.layout.settings_activity_layout);
        // The debug fragment goes through the platform fragment manager, the settings fragment
        // through the support one.
        if (Branding.isDebug()) {
            findViewById(R.id.debug_branding_settings_container).setVisibility(View.VISIBLE);
            // A recreated activity gets the fragment back from the saved state. Adding it again
            // would show it twice.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.debug_branding_settings_container, new DebugBrandingSettingsFragment()).commit();
            }
        }
        addFragmentIfNew(savedInstanceState, R.id.settings_fragment_container, new SettingsFragment());
    }

    /**
     * A slider drag that leaves the dialog does not close it; the slider goes back to the saved
     * number of editions instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SettingsFragment settingsFragment =
                (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        // Outside touches while the seek bar is not being dragged go to the default handling,
        // which may close the dialog.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE && settingsFragment != null
                && settingsFragment.isEditionsCountSeekBarTouched()) {
            settingsFragment.resetEditionsCountSeekBar();
            // Consumed here, so the default handling never sees this outside touch.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
