package com.zaltafen.pmx_client.fragments;

import android.content.Intent;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.IntentHelper;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Fragment that can share an edition through the Facebook app.
 */
public class ShareFacebookFragment extends BaseFragment {

    /**
     * Not static, so it carries the subclass's name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * Hands a post about the edition to the Facebook app.
     *
     * @throws FacebookException when the Facebook app is not installed
     */
    protected void postOnFacebookWall(String editionTitle) throws FacebookException {
        String text = getString(R.string.share_edition_facebook_text, getString(R.string.app_name), editionTitle, Utils.getStoreUrl());
        Intent intent = IntentHelper.getBaseSendTextIntent(text);
        // Limits the intent to the Facebook app instead of a chooser.
        intent.setPackage(FACEBOOK_PACKAGE);

        // Without this check, startActivity would throw ActivityNotFoundException when the app is
        // missing.
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            throw new FacebookException("Facebook app is not installed");
        }
        startActivity(intent);
    }
}
