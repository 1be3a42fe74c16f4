/*
 * Loads the external registration page in a JavaScript-enabled web view and checks every
 * navigation it intercepts for an auth_token query parameter. A URL with a non-empty token ends
 * the flow: the token goes to ServerHelper and the preferences, the user is flagged as logged in
 * and UserRequestSuccessEvent is posted. Any other URL loads normally.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;

/**
 * Payment page panel with the external registration page in a web view. When that page leads to
 * a URL carrying an auth_token, the user counts as logged in with it.
 */
public class LoginViaWebViewFragment extends BaseFragment {

    private static final String QUERY_AUTH_TOKEN = "auth_token";

    public static LoginViaWebViewFragment instantiateDefault(Context context) {
        // Fragment.instantiate creates the fragment by class name, with no arguments.
        return (LoginViaWebViewFragment) instantiate(context, LoginViaWebViewFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.login_via_web_view_fragment, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading that URL, so the page carrying
                // the token is never shown; false lets it load as usual.
                return handleLoginUrl(url);
            }
        });
        webView.loadUrl(Branding.getExternalRegistrationEndpointUrl());
        return webView;
    }

    private boolean handleLoginUrl(String url) {
        String authToken = Uri.parse(url).getQueryParameter(QUERY_AUTH_TOKEN);
        // TextUtils.isEmpty treats a missing parameter (null) and an empty value alike, so a URL
        // ending in ?auth_token= loads as a normal page.
        if (TextUtils.isEmpty(authToken)) {
            return false;
        }
        ServerHelper.setAuthToken(authToken);
        PreferencesHelper.setAuthToken(authToken);
        PreferencesHelper.setUserIsLoggedIn(true);
        // Posted last, so that handlers already find the token stored and the logged-in flag set.
        EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
        return true;
    }
}
