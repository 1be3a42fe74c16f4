package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import org.json.JSONObject;

import java.io.Reader;

/**
 * Registers the device with the push service once the profile has given the push_tokens link,
 * and sends the registration id to the server; the id is stored once the server has it.
 */
public class GcmHelper {

    private static final String LOG_TAG = GcmHelper.class.getSimpleName();

    public static void registerIfNeeded(final Context context) {
        final String senderId = Branding.getString(Branding.GCM_SENDER_ID);
        if (TextUtils.isEmpty(senderId) || !TextUtils.isEmpty(PreferencesHelper.getGcmRegistrationId())
                || TextUtils.isEmpty(PreferencesHelper.getApiUrls().mGCMRegisterIdUrl)) {
            return;
        }
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (Exception e) {
                    Log.e(LOG_TAG, ":: register ::", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    trySendRegistrationId(registrationId);
                }
            }
        });
    }

    private static void trySendRegistrationId(final String registrationId) {
        try {
            ServerHelper.sendGCMRegistrationIdRequest(new JSONObject().put("token", registrationId).toString(), new RequestListener<Reader>() {
                @Override
                public void onResponse(Reader reader, int statusCode) {
                    PreferencesHelper.setGcmRegistrationId(registrationId);
                }

                @Override
                public void onResponseFailed(Exception e) {
                    Log.e(LOG_TAG, ":: sendGCMRegistrationIdRequest ::", e);
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySendRegistrationId ::", e);
        }
    }
}
