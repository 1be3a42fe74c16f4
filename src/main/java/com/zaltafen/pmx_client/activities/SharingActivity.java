/*
 * Shows share buttons whose visibility comes from branding flags, and handles their clicks: one
 * opens a mail for sharing the app, one opens the system share flow, and one opens the Facebook
 * share page for the store URL in the browser. Each click also logs an analytics event tagged
 * "kiosk". The dialog stays open after a share.
 */
package com.zaltafen.pmx_client.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Recommends the app by mail, by any text sharing app, or on Facebook (its share page in the
 * browser); mail and Facebook only when branding enables them.
 */
public class SharingActivity extends BaseDialogActivity {

    private static final String FACEBOOK_SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.sharing_activity_layout);
        // Only the mail and Facebook buttons depend on branding; the generic share button keeps
        // its layout visibility.
        findViewById(R.id.sharing_mail_button).setVisibility(Branding.getVisibilityForBoolean("sharing_email_enabled"));
        findViewById(R.id.sharing_facebook_button).setVisibility(Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
    }

    public void onClickShareMail(View view) {
        ActivityLauncher.launchMailForAppSharing(this);
        FlurryHelper.logEvent("share_email", "kiosk");
    }

    public void onClickShareAll(View view) {
        ActivityLauncher.launchAppSharing(this);
        FlurryHelper.logEvent("share_all", "kiosk");
    }

    public void onClickShareFacebook(View view) {
        ActivityLauncher.launchExternalBrowser(this, FACEBOOK_SHARER_URL + Uri.encode(Utils.getStoreUrl()));
        FlurryHelper.logEvent("share_facebook", "kiosk");
    }
}
