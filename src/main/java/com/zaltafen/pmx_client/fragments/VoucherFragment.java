/*
 * Redeems a voucher code through the server. onClick checks the trimmed code and the network, then
 * sends the code as JSON and logs an analytics event tagged with the form's origin. On success the
 * listener marks the returned cover as purchased, clears the input, shows a toast and posts
 * VoucherCodeSuccessEvent. A failure, either before sending or from the server, ends in showError.
 * The redeem button is disabled while a request is open and enabled again on every outcome.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Reader;

/**
 * Voucher code form; the server unlocks what the code stands for on the account, then
 * VoucherCodeSuccessEvent is posted. A refused code is shown below the form.
 */
public class VoucherFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = VoucherFragment.class.getSimpleName();

    /**
     * Holds the form's origin, "kiosk" or "reader", which is sent along with the analytics event.
     */
    private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "bundle_key_flurry_from_where";

    private EditText mCodeInput;
    private TextView mErrorText;
    private Button mRedeemButton;

    public static VoucherFragment instantiateForKiosk() {
        return instantiate("kiosk");
    }

    public static VoucherFragment instantiateForReader() {
        return instantiate("reader");
    }

    /**
     * Private, so the origin argument comes only from the two factories above and getArguments is
     * set when a code is sent.
     */
    private static VoucherFragment instantiate(String flurryFromWhere) {
        VoucherFragment fragment = new VoucherFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, flurryFromWhere);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
        mCodeInput = (EditText) view.findViewById(R.id.voucher_fragment_code_input);
        mErrorText = (TextView) view.findViewById(R.id.voucher_fragment_error_text);
        mRedeemButton = (Button) view.findViewById(R.id.voucher_fragment_redeem_button);
        mRedeemButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Surrounding whitespace is removed, so a code made only of spaces counts as missing.
        String code = mCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showError(mContext.getString(R.string.voucher_error_missing_code));
        } else if (!NetworkHelper.isNetworkAvailable()) {
            showError(mContext.getString(R.string.toast_no_internet_connection));
        } else {
            trySendVoucherRequest(code);
        }
    }

    private void trySendVoucherRequest(String code) {
        try {
            // Disabled while the request is open so a second tap cannot send the code again;
            // success and showError both enable it again.
            mRedeemButton.setEnabled(false);
            mErrorText.setVisibility(View.GONE);
            // The request body is a JSON object with one field: code "ABC" becomes {"code":"ABC"}.
            ServerHelper.sendVoucherRequest(new JSONObject().put("code", code).toString(), createVoucherRequestListener());
            // Logged once the request has been handed off, so it counts attempts, not successful
            // redemptions.
            FlurryHelper.logEvent("voucher_code_sent", getArguments().getString(BUNDLE_KEY_FLURRY_FROM_WHERE));
        } catch (ApiNotInitializedException | JSONException e) {
            showError(e.getMessage());
        }
    }

    private RequestListener<Reader> createVoucherRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                // The local purchase state is updated before the event is posted, so listeners
                // find the cover already marked.
                trySetCoverPurchased(responseReader);
                mRedeemButton.setEnabled(true);
                // The input is cleared only on success; after a failure the code stays in place
                // for another try.
                mCodeInput.setText("");
                toastLong(R.string.toast_voucher_success);
                EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
            }

            @Override
            public void onResponseFailed(Exception e) {
                // The exception's message is inserted into the translated error text.
                showError(mContext.getString(R.string.voucher_error_failed, e.getMessage()));
            }
        };
    }

    /**
     * The answer is the unlocked cover; the kiosk keeps the purchase state locally.
     */
    private void trySetCoverPurchased(Reader responseReader) {
        try {
            // The response is parsed into a cover, but the stored cover with the same edition id
            // is the one marked. A parse failure or an unknown edition is only logged, and the
            // success steps still run.
            DatabaseHelper.setCoverPurchased(DatabaseHelper.getCover(GsonHelper.parseCoverFromReader(responseReader).mEditionId));
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: trySetCoverPurchased ::" + e.getMessage());
        }
    }

    private void showError(String message) {
        // Every error path ends here, so the button is always usable again after an error.
        mRedeemButton.setEnabled(true);
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }
}
