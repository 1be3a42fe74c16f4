/*
 * Hosts LoginFragment in the base dialog's single fragment container and listens on the event bus
 * for a successful user request, which closes it.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;

/**
 * Login (and, if branding enables it, registration) dialog of the kiosk; closes once signed in.
 */
public class LoginActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.dialog_fragment_container);
        // Without the check, a recreated activity would get a second LoginFragment on top of the
        // restored one.
        addFragmentIfNew(savedInstanceState, R.id.dialog_fragment_container, LoginFragment.instantiateDefault());
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        finish();
    }
}
