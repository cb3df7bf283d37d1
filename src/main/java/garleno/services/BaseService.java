/*
 * Base for started services that cannot be bound. On Android O and later, each start command moves
 * the service to the foreground, using one id from the subclass for both the notification channel
 * and the notification.
 */
package garleno.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public abstract class BaseService extends Service {

    /**
     * Subclasses supply one id that is used twice. Its decimal text names the channel, so id 7
     * gives a channel "7" shown under that name, and the number itself identifies the foreground
     * notification.
     */
    protected abstract int getId();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients can only start this service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android O nothing is created, and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        int id = getId();
        String channelId = String.valueOf(id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this)
                .setChannelId(channelId)
                .build();
        startForeground(id, notification);
    }
}
