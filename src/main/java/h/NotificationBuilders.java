package h;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * A notification builder on the given channel, made first when missing (Android 8 and later).
 */
public class NotificationBuilders {
    public static Notification.Builder create(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(channelId) == null)
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, channelId);
    }
}
