package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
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
        // Needs a sender id from the branding, no stored id yet, and the register URL from the
        // profile. Otherwise nothing happens.
        if (TextUtils.isEmpty(senderId) || !TextUtils.isEmpty(PreferencesHelper.getGcmRegistrationId())
                || TextUtils.isEmpty(PreferencesHelper.getApiUrls().mGCMRegisterIdUrl)) {
            return;
        }
        // A failed registration is logged by the task and gives no id, so nothing is sent.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<String>(new AutomatikInvokerTaskListener<String>() {
            @Override
            public void onTaskFinished(String registrationId) {
                trySendRegistrationId(registrationId);
            }
        }) {
            @Override
            protected String doInBackground() throws Exception {
                // A blocking call, so it runs in the task's background step.
                return GoogleCloudMessaging.getInstance(context).register(senderId);
            }
        });
    }

    private static void trySendRegistrationId(final String registrationId) {
        try {
            // put can throw a JSONException. The catch below logs it, and nothing is sent.
            ServerHelper.sendGCMRegistrationIdRequest(new JSONObject().put("token", registrationId).toString(), new RequestListener<Reader>() {
                @Override
                public void onResponse(Reader reader, int statusCode) {
                    // The id is stored only here. If the send fails, the next registerIfNeeded
                    // registers again.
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
