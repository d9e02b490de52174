package de.lanlavel.e2bsc.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.lanlavel.e2bsc.R;

import java.util.Map;

/**
 * Posts the messages of the native core as notifications on a channel of their own, which, unlike
 * the service's channel, is shown.
 */
public class NotificationClient
{
    private static final String MESSAGE_CHANNEL_ID = "de.lanlavel.e2bsc.messages";
    private static final String MESSAGE_CHANNEL_NAME = "Messages";

    /**
     * drawables[0] is the small icon (0 gives the default notification icon), drawables[1] the
     * large icon (0 gives none). The message's entries are kept in the notification's extras.
     */
    public static void notify(String text, String title, int id, Context context, boolean autoCancel,
                              Map<String, String> message, int[] drawables)
    {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL_ID,
                MESSAGE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));

        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : message.entrySet())
            extras.putString(entry.getKey(), entry.getValue());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(drawables[0] != 0 ? drawables[0] : R.drawable.e2bsc_notification)
                .setAutoCancel(autoCancel)
                .addExtras(extras);
        if (drawables[1] != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawables[1]));
        notificationManager.notify(id, builder.build());
    }
}
