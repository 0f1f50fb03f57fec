package app.billing;

import android.app.PendingIntent;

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
    public final List<NotificationSupport.Action> actions = new ArrayList<>();
}
