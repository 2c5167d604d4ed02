/*
 * Builds the ongoing notification that keeps the server service in the foreground, and starts that
 * service the way each Android version requires. createNotification first makes sure the
 * low-importance channel exists on Android 8 and later, then ties a tap to the main activity
 * through a PendingIntent.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

/**
 * The foreground notification of the server service, which opens the main screen.
 */
public class NotificationHelper {

    /**
     * Shared by the channel and the builder; changing it makes the next call create a new channel.
     */
    public static final String CHANNEL_ID = "vnc_server";
    public static final int NOTIFICATION_ID = 1;

    public static class ForegroundServiceHelper {
        /**
         * From Android 8 a service started in the background must be a foreground service.
         */
        public static void startServiceCompat(Context context, Intent intent) {
            // A service started this way must then call startForeground promptly, or the system
            // stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static Notification createNotification(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists has no effect beyond the first time, so
            // doing it on every call changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, VNCMobileServer.class);
        // Request code 0 with the same intent yields the same PendingIntent each time; Android 12
        // and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
