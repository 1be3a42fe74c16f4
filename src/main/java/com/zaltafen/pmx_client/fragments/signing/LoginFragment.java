/*
 * Both buttons share one click handler, which checks the input and the network before choosing
 * login or registration by the clicked view's id. The request goes through ServerHelper with a
 * JSON body and a listener that captures the e-mail. That listener either stores the parsed
 * account or routes the failure to showError. setRequestRunning and showError are the only places
 * that change the button and error-text state. Together they keep the buttons disabled exactly
 * while a request is pending.
 */
package com.zaltafen.pmx_client.fragments.signing;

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
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Reader;

/**
 * Login form (e-mail, password) with an optional register button. A successful answer is the
 * account, which is stored and marked logged in before UserRequestSuccessEvent is posted;
 * every failure is shown below the form.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = LoginFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_SHOW_REGISTER_BUTTON = "bundle_key_show_register_button";

    private EditText mEmailInput;
    private EditText mPasswordInput;
    private TextView mErrorText;
    private Button mLoginButton;
    private Button mRegisterButton;

    /**
     * The register button shows when branding enables registration.
     */
    public static LoginFragment instantiateDefault() {
        return instantiate(Branding.getBoolean("registration_enabled"));
    }

    public static LoginFragment instantiateWithoutRegisterButton() {
        return instantiate(false);
    }

    /**
     * The flag goes into the arguments Bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment.
     */
    private static LoginFragment instantiate(boolean showRegisterButton) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_SHOW_REGISTER_BUTTON, showRegisterButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_layout, container, false);
        mEmailInput = (EditText) view.findViewById(R.id.login_fragment_email_input);
        mPasswordInput = (EditText) view.findViewById(R.id.login_fragment_password_input);
        mErrorText = (TextView) view.findViewById(R.id.login_fragment_error_text);
        mLoginButton = (Button) view.findViewById(R.id.login_fragment_login_button);
        mRegisterButton = (Button) view.findViewById(R.id.login_fragment_register_button);
        mLoginButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        // Reads the flag stored by instantiate; GONE also frees the button's space in the layout.
        mRegisterButton.setVisibility(getArguments().getBoolean(BUNDLE_KEY_SHOW_REGISTER_BUTTON) ? View.VISIBLE : View.GONE);
        return view;
    }

    /* =============================================================== *
     *                             REQUEST
     * =============================================================== */
    @Override
    public void onClick(View v) {
        String email = mEmailInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString();
        // Missing input is reported before the network check, and neither case sends a request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showError(mContext.getString(R.string.login_error_missing_input));
        } else if (!NetworkHelper.isNetworkAvailable()) {
            showError(mContext.getString(R.string.toast_no_internet_connection));
        } else {
            // Any view other than the register button sends a login.
            trySendUserRequest(v.getId() == R.id.login_fragment_register_button, email, password);
        }
    }

    private void trySendUserRequest(boolean isRegistration, String email, String password) {
        try {
            // The buttons are disabled before sending so a second tap cannot send the request
            // twice; every failure path goes through showError, which enables them again.
            setRequestRunning(true);
            String userJson = new JSONObject().put("email", email).put("password", password).toString();
            if (isRegistration) {
                ServerHelper.sendRegisterUserRequest(userJson, createUserRequestListener(email));
            } else {
                ServerHelper.sendLoginUserRequest(userJson, createUserRequestListener(email));
            }
        } catch (ApiNotInitializedException | JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * The trimmed e-mail is captured because the success path stores it in the preferences.
     */
    private RequestListener<Reader> createUserRequestListener(final String email) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                tryHandleUserResponse(responseReader, email);
            }

            @Override
            public void onResponseFailed(Exception e) {
                showError(mContext.getString(R.string.login_error_failed, e.getMessage()));
            }
        };
    }

    /**
     * Any exception from parsing, persisting or the preference writes lands in the catch. So the
     * user is flagged as logged in, and the event posted, only after the account has been stored.
     */
    private void tryHandleUserResponse(Reader responseReader, String email) {
        try {
            new PersistUserCallable(GsonHelper.parseUserFromReader(responseReader)).call();
            PreferencesHelper.setUserEmail(email);
            PreferencesHelper.setUserIsLoggedIn(true);
            // The success path re-enables the buttons itself, since only failures pass through
            // showError.
            setRequestRunning(false);
            toastLong(R.string.toast_login_success);
            EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleUserResponse ::", e);
            showError(mContext.getString(R.string.login_error_failed, e.getMessage()));
        }
    }

    /* =============================================================== *
     *                               VIEWS
     * =============================================================== */
    private void setRequestRunning(boolean isRunning) {
        // Both buttons are toggled together, so neither request can start while one is running.
        mLoginButton.setEnabled(!isRunning);
        mRegisterButton.setEnabled(!isRunning);
        // The old error is hidden only when a request starts; ending one leaves the error text to
        // showError.
        if (isRunning) {
            mErrorText.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        // Every error also ends a running request, so the buttons can be tapped again.
        setRequestRunning(false);
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }
}
