/*
 * Plain mutable bag of notification fields; smallIcon defaults to the platform info icon, and
 * actions starts empty and is filled in place because the list field is final.
 */
package app.billing;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * What one notification shows, filled by NotificationHelper before it is built.
 */
public final class NotificationData {
    public int smallIcon = android.R.drawable.ic_dialog_info;
    public String tickerText;
    public String contentTitle;
    public String contentText;
    public String bigText;
    public PendingIntent contentIntent;
    public String channelId;
    public int flags;
    public int priority;
    public final List<NotificationCompat.Action> actions = new ArrayList<>();
}
