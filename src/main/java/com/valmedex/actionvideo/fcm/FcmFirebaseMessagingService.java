/*
 * Turns each incoming Firebase data message into a system notification, unless the stored
 * notification switch is off. The payload's Title, Msg and TickerText entries fill the
 * notification. Tapping it opens the splash screen with an extra that marks the launch as coming
 * from a notification. On Android 8 and later the notices channel is created before anything is
 * posted. The message's own notification part, if any, is only logged and never posted here.
 */
package com.valmedex.actionvideo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torletro.util.IdGenerator;
import com.torletro.util.Log2;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valmedex.actionvideo.page.splash.SplashActivity;
import com.valmedex.actionvideo.prefs.NotificationPreference;

import java.util.Map;

import slow.actionvideo.slowmotion.R;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = FcmInstanceIDService.class.getSimpleName();
    /**
     * Shared by every instance of the service and read on each message, so a change to the switch
     * applies from the next message on.
     */
    private static final NotificationPreference PREFERENCE = new NotificationPreference();
    private static final String CHANNEL_ID = "notices";

    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log2.log(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log2.log(TAG, "Message data payload: " + String.valueOf(remoteMessage.getData()));
            // Same key that NotificationPreference.isNotificationOn reads, with the same default
            // of true, so notifications show until the user turns them off.
            if (PREFERENCE.getBoolean("KEY_NOTIFICATION_ON", true)) {
                Map<String, String> data = remoteMessage.getData();
                // Entries missing from the payload come back as null.
                String title = data.get("Title");
                String message = data.get("Msg");
                String tickerText = data.get("TickerText");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Since Android 8 a notification shows only on a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.notification_channel_notices), NotificationManager.IMPORTANCE_DEFAULT));
                }
                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("INTENT_FROM_NOTIFICATION", true);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the newest intent is the one launched; FLAG_IMMUTABLE stops the receiver from
                // altering it.
                PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_stat_notification);
                builder.setColor(getResources().getColor(R.color.notification_background_color));
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setTicker(tickerText);
                builder.setContentIntent(activity);
                // The id comes from IdGenerator.next(); distinct ids keep each message as its own
                // notification instead of replacing the previous one.
                notificationManager.notify(IdGenerator.next(), builder.build());
            }
        }
        // Logging only: a message with a notification part and no data posts nothing from this
        // method.
        if (remoteMessage.getNotification() != null) {
            Log2.log(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
