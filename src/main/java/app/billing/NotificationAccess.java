package app.billing;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Whether the user lets the app post notifications.
 */
public final class NotificationAccess {
    private final NotificationManager notificationManager;

    private NotificationAccess(Context context) {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationAccess from(Context context) {
        return new NotificationAccess(context);
    }

    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}
