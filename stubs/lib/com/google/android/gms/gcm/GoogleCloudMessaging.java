// Stand-in for the push service client (com.google.android.gms.gcm.GoogleCloudMessaging): hands out a registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * A new id for this app and its senders, as the push service gives one on each registration.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("no sender id");
        }
        // Built locally, where the real service issues it remotely.
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
