/*
 * Returns a NotificationCompat builder for the foreground service's ongoing notification. The
 * builder is bound to a fixed channel id that is registered with the NotificationManager on first
 * use. Callers may further adjust the returned builder before building it.
 */
package com.solmenix.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Builds the default ongoing notification for the foreground service,
 * creating its notification channel first if it does not exist yet.
 */
public final class SirlNotificationBuilder
{
    private SirlNotificationBuilder() {}

    public static NotificationCompat.Builder get(Context context)
    {
        String channelName = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "com.solmenix.core.SirlPipsService.CHANNEL_ID_FOREGROUND";

        // The channel is created only when it is not already registered and the system service is
        // available, so repeated calls reuse the existing channel.
        if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);

            String description = "Test Description";
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID);


        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case the notification has no tap action. Otherwise tapping it restarts the launcher
        // activity in a fresh, cleared task.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(launchIntent != null) {
            launchIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            notification.setContentIntent(pendingIntent);
        }

        // An ongoing notification cannot be swiped away by the user, and setShowWhen(false) hides
        // the timestamp.
        notification
                .setOngoing(true)
                .setContentText("Welcome to a Locora enabled location!")
                .setContentTitle("Locora")
                .setShowWhen(false)
                .setSmallIcon(android.R.drawable.ic_search_category_default);


        return notification;
    }
}
