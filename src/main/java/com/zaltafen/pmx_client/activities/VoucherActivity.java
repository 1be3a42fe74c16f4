/*
 * Hosts the kiosk VoucherFragment in the base dialog's fragment container and closes when the bus
 * reports a redeemed voucher code.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;

/**
 * Voucher code dialog of the kiosk; closes once a code was redeemed.
 */
public class VoucherActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.dialog_fragment_container);
        // Skipped on recreation, so the restored VoucherFragment is not joined by a second one.
        addFragmentIfNew(savedInstanceState, R.id.dialog_fragment_container, VoucherFragment.instantiateForKiosk());
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        finish();
    }
}
