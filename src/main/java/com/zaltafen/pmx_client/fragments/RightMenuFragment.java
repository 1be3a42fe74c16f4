package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

/**
 * The user menu: login or logout, subscriptions, voucher, restore, sharing, review, settings,
 * help, imprint and the shop logo. The clicks go to MainActivity's onClick methods.
 */
public class RightMenuFragment extends BaseFragment {

    private View mLayout;
    private IconButton mSigningButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);
        // Must be set before refreshLoginButtonText, which uses it.
        mSigningButton = (IconButton) mLayout.findViewById(R.id.right_menu_signing_button);

        // Needs mLayout set; every helper below looks its views up through it.
        applyBrandingSettings();
        refreshLoginButtonText();
        handleImprintButtonVisibility();

        return mLayout;
    }

    private void applyBrandingSettings() {
        // Each button is shown only when its branding flag allows it.
        setVisibility(R.id.right_menu_signing_button, Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(R.id.right_menu_voucher_button, Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(R.id.right_menu_subscription_button, Branding.shouldShowSubscriptionButton() ? View.VISIBLE : View.GONE);
        // Restore needs both its own flag and in-app purchase.
        setVisibility(R.id.right_menu_restore_button,
                Branding.getBoolean("restore_enabled") && Branding.isInAppPurchaseEnabled() ? View.VISIBLE : View.GONE);
        setVisibility(R.id.right_menu_sharing_button, Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(R.id.right_menu_help_button, Branding.getVisibilityForBoolean("help_enabled"));
    }

    private void setVisibility(int viewId, int visibility) {
        mLayout.findViewById(viewId).setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login dialog may have changed the state meanwhile.
        refreshLoginButtonText();
    }

    /**
     * Logout when logged in; otherwise login, with register when branding allows registration.
     */
    public void refreshLoginButtonText() {
        // Public, but valid only once the view exists; mSigningButton is null before then.
        int textResId;
        if (PreferencesHelper.isUserLoggedIn()) {
            textResId = R.string.button_text_logout;
        } else {
            textResId = Branding.getBoolean("registration_enabled")
                    ? R.string.button_text_login_and_register
                    : R.string.button_text_login;
        }
        mSigningButton.setText(textResId);
    }

    /**
     * The imprint lists the profile's external links, so it shows only when there are some.
     */
    public void handleImprintButtonVisibility() {
        // Public, but needs the view, since setVisibility goes through mLayout.
        setVisibility(R.id.right_menu_imprint_button, DatabaseHelper.hasExternalLinks() ? View.VISIBLE : View.GONE);
    }
}
