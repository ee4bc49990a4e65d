package com.sec.knox.containeragent.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

/**
 * Posts and cancels notifications on behalf of container packages. The owner's package name is
 * the notification tag, so each package keeps its own ids.
 */
public class ProxedNotificationManager {

    private NotificationManager mNotificationManager;

    /**
     * The handler is not used; notifications are posted from the calling thread.
     */
    public ProxedNotificationManager(Context context, Handler handler) {
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The package name is the tag, so the same id under two packages gives two notifications. To
     * cancel, pass the same package and id that were posted.
     */
    public void notify(String packageName, int id, Notification notification) {
        mNotificationManager.notify(packageName, id, notification);
    }

    public void cancel(String packageName, int id) {
        mNotificationManager.cancel(packageName, id);
    }
}
