/*
 * Registers one notification channel with ID "1" on Android 8.0 and later, with high importance,
 * lights, vibration and public lock-screen visibility. On older versions it does nothing.
 * Notifications meant for this channel must use NOTIFICATIONS_CHANNEL as their channel ID.
 */
package com.zenlalin.redcall.views.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zenlalin.redcall.views.R;

public class NotificationChannelRegistration {

    public static final String NOTIFICATIONS_CHANNEL = "1";

    public static void createNotificationChannels(Context context) {

        // NotificationChannel and createNotificationChannel exist only from API 26, so the guard
        // keeps older devices from calling them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel
                    (
                            NOTIFICATIONS_CHANNEL,
                            context.getString(R.string.lblNotificacoes),
                            NotificationManager.IMPORTANCE_HIGH
                    );
            notificationChannel.setDescription(context.getString(R.string.lblNotificacoes));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // The values alternate wait and vibrate times in milliseconds, starting with a wait;
            // the whole pattern lasts 100+200+300+400+500+400+300+200+400 = 2800 ms.
            notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If a channel with this ID already exists, Android keeps its importance and other
            // behaviour settings, so changes made above reach only fresh installs.
            notificationManager.createNotificationChannel(notificationChannel);

        }

    }

}
