/*
 * Turns each push message with non-empty text into a notification whose tap opens MainActivity
 * with the text as an extra. On Android 8 and later the channel is created on each receipt, and
 * createNotificationChannel keeps the settings of a channel that already exists.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;

/**
 * Receives the push service's messages and posts each as a notification; its tap opens the kiosk,
 * which shows the message in a dialog.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // A message without text is dropped and no notification is posted.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // NEW_TASK is needed because a receiver has no activity to start from; CLEAR_TOP brings an
        // existing kiosk screen forward instead of stacking a new one.
        Intent kioskIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later message replaces the extra in the
        // existing pending intent; FLAG_IMMUTABLE stops the receiving side from filling in the
        // intent.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.push_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, kioskIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_title),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // The fixed id 0 makes each new notification replace the one shown before.
        manager.notify(0, builder.getNotification());
    }
}
