/*
 * Builds and posts the app's Android notifications from an integer id. createNotificationData
 * picks a factory method for the id, which fills a NotificationData with title, text, ticker,
 * channel and any actions. showNotification then adds the icon override, content intent and flag
 * bits from applyFlags, and buildNotification turns the data into a NotificationCompat
 * notification posted under that same id. createChannels runs from the constructor: it deletes
 * channels left from older id schemes and creates the current set on API 26 and later, and the
 * factories assign those same channel ids. The context field is shared state, and most factories
 * return null when it is null, which makes showNotification return false.
 */
package app.billing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fsecure.ms.a1croatia.R;
import com.fsecure.ms.push.PushNotificationMessage;
import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.PasswordVerificationActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHelper {
    /**
     * May be null when the constructor receives null; most factory methods then return null
     * instead of building data.
     */
    public Context context = null;
    /**
     * Set only when a context is given, so it stays null whenever context is null;
     * showNotification and reportNotificationState use it without a check.
     */
    public NotificationManager notificationManager = null;

    /**
     * Looks up the system notification service and ensures the channels exist without forcing
     * recreation, so a notification posted right after construction finds its channel on API 26
     * and later.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        if (context != null) {
            this.notificationManager = (NotificationManager) context.getSystemService("notification");
            createChannels(context, false);
        }
    }

    /**
     * Collects whether the user allows notifications at all and, on API 26 and later, each
     * channel's badge, importance, lock screen visibility, lights and vibration settings, then
     * sends that JSON as tracking event 80.
     */
    public final void reportNotificationState() {
        boolean enabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
        JSONObject state = new JSONObject();
        try {
            state.put("notifications_enabled", enabled);
            // Channels exist only from API 26, so on older releases the state holds just the
            // notifications_enabled key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> notificationChannels = this.notificationManager.getNotificationChannels();
                JSONArray channels = new JSONArray();
                for (NotificationChannel notificationChannel : notificationChannels) {
                    JSONObject channelState = new JSONObject();
                    channelState.put("channel_id", notificationChannel.getId());
                    channelState.put("can_show_badge", notificationChannel.canShowBadge());
                    channelState.put("importance", notificationChannel.getImportance());
                    channelState.put("lock_screen_visibility", notificationChannel.getLockscreenVisibility());
                    channelState.put("should_show_lights", notificationChannel.shouldShowLights());
                    channelState.put("should_vibrate", notificationChannel.shouldVibrate());
                    channels.put(channelState);
                }
                state.put("channels", channels);
            }
        } catch (JSONException unused) {
        }
        // Runs after the try block, so the event is still sent, with whatever keys were already
        // put, if a JSONException stopped filling the state partway.
        TrackingHelper.getInstance().trackEvent(80, state);
    }

    /**
     * Removes channels from earlier id schemes and creates the current channel set; recreate
     * forces the set to be created again even when it already exists. Below API 26 it does
     * nothing.
     */
    public static void createChannels(Context context, boolean recreate) {
        boolean finderEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            // Either of the two older channel ids marks an install that still carries old
            // channels.
            boolean hasLegacyChannels = notificationManager.getNotificationChannel("com.f-secure.safe.notification.channel.default") != null;
            if (notificationManager.getNotificationChannel("com.fsecure.z.safe.notification.channel.010.harmful_items") != null) {
                hasLegacyChannels = true;
            }
            // Channels of older versions are all removed before the current set is created
            if (hasLegacyChannels) {
                // Every channel of the app is deleted, current ones included, so the family rules
                // service channel checked next is gone too and the full set is then created
                // afresh.
                for (NotificationChannel legacyChannel : notificationManager.getNotificationChannels()) {
                    notificationManager.deleteNotificationChannel(legacyChannel.getId());
                }
            }
            // The family rules service channel is the marker that the set already exists. Example:
            // a first run with recreate false finds it missing and creates all channels; a later
            // run finds it and skips unless recreate is true. Creating a channel whose id already
            // exists updates its name instead of adding a copy.
            if (notificationManager.getNotificationChannel("com.fsecure.z2.nc.020.family_rules_service") == null || recreate) {
                // The default channel's id comes from a string resource, the same one
                // createSimpleNotification and createUltralightNotification post to.
                String defaultChannelId = context.getString(R.string.ultralight_notification_channel_id);
                CharSequence defaultName = context.getString(R.string.channel_default);
                NotificationChannel importantChannel = null;
                NotificationChannel channel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Low importance lets notifications on this channel appear without sound.
                    channel = new NotificationChannel(defaultChannelId, defaultName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence harmfulItemsName = context.getString(R.string.channel_harmful_items);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Harmful items and family rules alerts use default importance, so unlike the
                    // low importance channels they can make sound.
                    channel = new NotificationChannel("com.fsecure.z2.nc.010.harmful_items", harmfulItemsName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                String familyRulesServiceName = context.getString(R.string.channel_family_rules_service);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.020.family_rules_service", familyRulesServiceName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence familyRulesAlertsName = context.getString(R.string.channel_family_rules_alerts);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.030.family_rules_alerts", familyRulesAlertsName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence installedAppSafeName = context.getString(R.string.channel_installed_app_safe);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.040.installed_app_safe", installedAppSafeName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                // The finder channel is created only when either of the feature's two boolean
                // resources is true. createFinderNotification and alert -23 target it, and on API
                // 26 and later the system does not show notifications posted to a channel id that
                // does not exist.
                Feature feature = Feature.FINDER;
                if (context.getResources().getBoolean(feature.flagResId) || context.getResources().getBoolean(feature.alternateFlagResId)) {
                    finderEnabled = true;
                } else {
                    finderEnabled = false;
                }
                if (finderEnabled) {
                    // The fixed argument fills the placeholder in the channel's display name.
                    String finderName = context.getString(R.string.channel_finder, "Finder");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channel = new NotificationChannel("com.fsecure.z2.nc.050.finder", finderName, NotificationManager.IMPORTANCE_LOW);
                        channel.setShowBadge(false);
                    } else {
                        channel = null;
                    }
                    notificationManager.createNotificationChannel(channel);
                }
                String browsingName = context.getString(R.string.channel_browsing);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.060.browsing", browsingName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence wifiName = context.getString(R.string.channel_wifi);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getChannelId returns this exact id string for the wifi warning, so both
                    // places must spell it the same way.
                    channel = new NotificationChannel("com.fsecure.z2.nc070.wifi", wifiName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence bankingName = context.getString(R.string.channel_banking);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.080.banking", bankingName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence lifecycleName = context.getString(R.string.channel_lifecycle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.090.lifecycle", lifecycleName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence subscriptionName = context.getString(R.string.channel_subscription);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel("com.fsecure.z2.nc.100.subscription", subscriptionName, NotificationManager.IMPORTANCE_LOW);
                    // Subscription is the only channel created with an app icon badge.
                    channel.setShowBadge(true);
                } else {
                    channel = null;
                }
                notificationManager.createNotificationChannel(channel);
                CharSequence importantAlertsName = context.getString(R.string.channel_important_alerts);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // buildNotification also raises the priority for this channel id.
                    importantChannel = new NotificationChannel("com.fsecure.z2.nc.110.important_alerts", importantAlertsName, NotificationManager.IMPORTANCE_HIGH);
                    importantChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(importantChannel);
            }
        }
    }

    /**
     * Returns the channel id for five FsmsNotification values and null for every other value; each
     * id returned is one that createChannels creates.
     */
    public static String getChannelId(FsmsNotification fsmsNotification) {
        switch (fsmsNotification) {
            case SHOW_WIFI_WARN_NOTIFICATION:
                return "com.fsecure.z2.nc070.wifi";
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                return "com.fsecure.z2.nc.080.banking";
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                return "com.fsecure.z2.nc.040.installed_app_safe";
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                return "com.fsecure.z2.nc.060.browsing";
            case SHOW_IN_APP_PUSH_NOTIFICATION:
                return "com.fsecure.z2.nc.090.lifecycle";
            default:
                return null;
        }
    }

    /**
     * Posts the notification for id and returns true. It returns false without posting when
     * createNotificationData yields null, as for an unmapped id or a wrong args count. The id is
     * also the notification id, so posting the same id again replaces the one shown.
     */
    public final boolean showNotification(int id, Object... args) {
        NotificationData notificationData = createNotificationData(id, args);
        if (notificationData == null) {
            return false;
        }
        // -5 gets its own small icon; every other id keeps the icon NotificationData starts with.
        if (id == -5) {
            notificationData.smallIcon = R.drawable.ic_notification_harmful;
        }
        // Covers factories that set no title or an empty one, such as the push message with an
        // empty title, by falling back to the fixed app title string.
        if (notificationData.contentTitle == null || notificationData.contentTitle.length() == 0) {
            notificationData.contentTitle = "Mobile Shield";
        }
        // The content intent is built from the same id and args, so the tap target follows the
        // kind of notification.
        notificationData.contentIntent = NotificationIntents.createContentIntent(this.context, id, args);
        // Must run before buildNotification, because it may change priority, which the builder
        // reads.
        applyFlags(notificationData, id);
        Notification notification = buildNotification(notificationData);
        // Assigning replaces every flag bit the builder computed, so the posted notification
        // carries only the bits chosen in applyFlags.
        notification.flags = notificationData.flags;
        this.notificationManager.notify(id, notification);
        return true;
    }

    /**
     * Maps a NotificationData onto a NotificationCompat builder; channelId must be non-null
     * because equals is called on it. On API 26 and later the channel's importance decides how the
     * notification interrupts, and the priority set here matters on older releases.
     */
    public final Notification buildNotification(NotificationData notificationData) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, notificationData.channelId);
        builder.setSmallIcon(notificationData.smallIcon);
        builder.setTicker(notificationData.tickerText);
        builder.setContentIntent(notificationData.contentIntent);
        builder.setContentTitle(notificationData.contentTitle);
        builder.setContentText(notificationData.contentText);
        // The timestamp is the time of building, not of the event that caused the notification.
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(notificationData.priority);
        // Sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        // With bigText, the expanded view shows the longer text; without it, the notification
        // shows only the one-line content text.
        if (notificationData.bigText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.bigText));
        }
        // This overrides the priority set above for the important alerts channel.
        if (notificationData.channelId.equals("com.fsecure.z2.nc.110.important_alerts")) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        }
        // Actions are added in list order; only createAlertNotification puts actions in the list.
        Iterator<NotificationCompat.Action> it = notificationData.actions.iterator();
        while (it.hasNext()) {
            builder.addAction(it.next());
        }
        return builder.build();
    }

    /**
     * Sets Notification flag bits per id. Ids not listed get auto-cancel and high priority.
     */
    private static void applyFlags(NotificationData notificationData, int id) {
        // Example: id -18 gets auto-cancel plus insistent, so its sound repeats until the
        // notification is cancelled or the shade is opened. -24 has no case and gets auto-cancel
        // with high priority. Only -47, -5 and unlisted ids change priority; the rest keep the
        // value NotificationData already holds.
        switch (id) {
            case -51:
            case -50:
            case -49:
                // No-clear keeps these notifications out of the clear-all action while code can
                // still cancel them.
                notificationData.flags = Notification.FLAG_NO_CLEAR;
                break;
            case -47:
            case -5:
                notificationData.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
                notificationData.priority = NotificationCompat.PRIORITY_HIGH;
                break;
            case -41:
            case -30:
            case -27:
            case -10:
            case -7:
                notificationData.flags = Notification.FLAG_AUTO_CANCEL;
                break;
            case -18:
                notificationData.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                break;
            case -14:
            case -13:
                // Ongoing marks the two browser notifications as a running activity that the user
                // cannot swipe away.
                notificationData.flags = Notification.FLAG_ONGOING_EVENT;
                break;
            case -9:
            case -6:
                // The scanning and updating notifications, -9 and -6, combine no-clear,
                // auto-cancel and ongoing.
                notificationData.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                break;
            default:
                notificationData.flags = Notification.FLAG_AUTO_CANCEL;
                notificationData.priority = NotificationCompat.PRIORITY_HIGH;
                break;
        }
    }

    /**
     * Selects the factory for id. Ids with no case, such as -1, -16 or -40, and every id of zero
     * or above return null.
     */
    public final NotificationData createNotificationData(int id, Object... args) {
        NotificationData notificationData;
        switch (id) {
            case -53:
            case -47:
            case -46:
            case -45:
            case -44:
            case -23:
                // These six ids share one method, which branches on the id again to pick title,
                // text and channel.
                return createAlertNotification(id, args);
            case -52:
                return createBigTextNotification();
            case -51:
                return createTitledAppInfoNotification();
            case -50:
                return createAppInfoNotification();
            case -49:
                return createSubscriptionTitledNotification();
            case -48:
                return createPushNotification(args);
            case -43:
                return createSubscriptionInfoNotification();
            case -42:
                return createLifecycleInfoNotification();
            case -41:
                return createBankingNotification();
            case -33:
                return createSubscriptionNoticeNotification();
            case -32:
                return createSubscriptionWarningNotification();
            case -31:
                return createSubscriptionStatusNotification();
            case -30:
                return createLifecycleNotification();
            case -29:
                return createFinderNotification(args);
            case -27:
                return createUltralightNotification();
            case -26:
                // createSimpleNotification puts its data on the default channel, so this case and
                // -10, -7 and -5 move it to a specific channel after it returns.
                notificationData = createSimpleNotification(R.string.notification_installed_apps_checked);
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                return notificationData;
            case -25:
                return createSimpleNotification(R.string.notification_realtime_off);
            case -24:
                return createSimpleNotification(R.string.notification_realtime_on);
            case -22:
                return createAppSubscriptionNotification();
            case -20:
                return createExpiredNotification();
            case -19:
                return createTitledLifecycleNotification();
            case -18:
                return createMessageNotification(args);
            case -15:
                return createAppLifecycleNotification();
            case -14:
            case -13:
                return createBrowserNotification(id);
            case -12:
                return createSimpleNotification(R.string.notification_harmful_item_removed, args);
            case -11:
                return createSimpleNotification(R.string.notification_definitions_updated);
            case -10:
                // -10 and -7 build the same text and channel and get the same flags, but they post
                // under different notification ids, so both can be shown at once.
                notificationData = createSimpleNotification(R.string.notification_installed_app_safe, args);
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                return notificationData;
            case -9:
                return createSimpleNotification(R.string.notification_scanning);
            case -8:
                return createSimpleNotification(R.string.notification_scan_finished, args);
            case -7:
                notificationData = createSimpleNotification(R.string.notification_installed_app_safe, args);
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                return notificationData;
            case -6:
                return createSimpleNotification(R.string.notification_updating, args);
            case -5:
                // -5 passes no args, so its text is the resource string without formatting.
                notificationData = createSimpleNotification(R.string.notification_harmful_items);
                notificationData.channelId = "com.fsecure.z2.nc.010.harmful_items";
                return notificationData;
            case -4:
                return createFormattedNotification(args);
            case -3:
                return createFormattedCountNotification(args);
            case -2:
                return createExpiringNotification();
            default:
                return null;
        }
    }

    /**
     * Appends, after a blank line, a device management message: the plain variant when the product
     * is activated or an activation code is stored, otherwise the sign-in variant. Example: text
     * "A" becomes "A", two newlines, then the chosen message with a fixed string filled into its
     * placeholder.
     */
    private String appendManageDevicesText(String text) {
        int messageResId = (ProductConfig.isActivated()
                || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))
                ? R.string.notification_manage_devices : R.string.notification_manage_devices_sign_in;
        return String.format("%s\n\n%s", text, this.context.getString(messageResId, "Upravljanje ure\u0111ajima"));
    }

    /**
     * Returns null when context is null. Otherwise it builds the subscription-expired notice on
     * the subscription channel, and before that it may open the main screen directly.
     */
    private NotificationData createExpiredNotification() {
        NotificationData notificationData = null;
        String bigText = null;
        if (this.context != null) {
            // When notifications are blocked the notice cannot appear, so the main screen is
            // started instead, but only while the stored launch count is zero; storing 1
            // afterwards stops a second launch.
            if (!NotificationManagerCompat.from(this.context).areNotificationsEnabled()
                    && ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT) == 0) {
                // NotificationIntents builds the main screen intent, which is started right away
                // rather than attached to the notice.
                Intent intent = NotificationIntents.createMainIntent(this.context);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                SettingsStore settings = ApplicationSettings.getInstance();
                settings.put(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT,
                        settings.converter.convert(Integer.valueOf(1), int.class));
            }
            notificationData = new NotificationData();
            notificationData.tickerText = this.context.getString(R.string.notification_subscription_ending);
            notificationData.contentTitle = "Mobile Shield";
            String text;
            // The literal tested here is not empty, so the renew text is used, and the big text
            // adds the device management message.
            if ("https://activation.example/activate/v2/".isEmpty()) {
                text = this.context.getString(R.string.notification_expired);
            } else {
                text = this.context.getString(R.string.notification_expired_renew);
                bigText = appendManageDevicesText(text);
            }
            notificationData.contentText = text;
            notificationData.bigText = bigText;
            notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        }
        return notificationData;
    }

    private NotificationData createExpiringNotification() {
        // Remaining days are cast to int. Example: 0 picks the today text, 1 the tomorrow text,
        // and 5 the days text with 5 filled in; every other value, negatives included, also takes
        // the days form.
        int daysRemaining = (int) LicenseManager.getInstance().getLicense().getRemainingDays();
        String ticker = this.context.getString(R.string.notification_subscription_ending);
        String bigText = null;
        String text;
        // As in createExpiredNotification, the literal is not empty, so the renew branch with big
        // text is the one that runs.
        if ("https://activation.example/activate/v2/".isEmpty()) {
            text = daysRemaining == 0 ? this.context.getString(R.string.notification_expires_today)
                    : daysRemaining == 1 ? this.context.getString(R.string.notification_expires_tomorrow)
                    : this.context.getString(R.string.notification_expires_days, daysRemaining);
        } else {
            if (daysRemaining == 0) {
                text = this.context.getString(R.string.notification_expires_today_renew);
            } else if (daysRemaining == 1) {
                text = this.context.getString(R.string.notification_expires_tomorrow_renew);
            } else {
                text = this.context.getString(R.string.notification_expires_days_renew, daysRemaining);
            }
            bigText = appendManageDevicesText(text);
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = ticker;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = text;
        notificationData.bigText = bigText;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Needs exactly two args: args[0] fills the first placeholder, and args[1] must be an Integer
     * or the cast throws ClassCastException.
     */
    private NotificationData createFormattedCountNotification(Object... args) {
        if (this.context == null || 2 != args.length) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_message_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_items_count, args[0], (Integer) args[1]);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Needs exactly one arg, formatted into the item text; any other count returns null.
     */
    private NotificationData createFormattedNotification(Object... args) {
        if (this.context == null || 1 != args.length) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_message_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_item, args[0]);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    // Accepts no format argument or exactly one
    private NotificationData createSimpleNotification(int textResId, Object... args) {
        // Returns null when context is null or when more than one arg is given; with a context,
        // the condition reduces to a length that is neither 0 nor 1. Example: -12 called with two
        // args gets null, so showNotification returns false.
        if ((this.context == null || args.length != 0) && (this.context == null || 1 != args.length)) {
            return null;
        }
        String text;
        if (args.length == 0) {
            text = this.context.getString(textResId);
        } else {
            text = this.context.getString(textResId, args[0]);
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = text;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = text;
        // The channel id comes from the same resource createChannels used to create the default
        // channel.
        notificationData.channelId = this.context.getString(R.string.ultralight_notification_channel_id);
        return notificationData;
    }

    /**
     * Returns null without a context; otherwise a cloud scanning notice on the default channel,
     * using one string as both ticker and text.
     */
    private NotificationData createUltralightNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_cloud_scanning);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_cloud_scanning);
        notificationData.channelId = this.context.getString(R.string.ultralight_notification_channel_id);
        return notificationData;
    }

    /**
     * Needs exactly one arg, a String shown as the text as it is; a non-String throws
     * ClassCastException.
     */
    private NotificationData createFinderNotification(Object... args) {
        if (this.context == null || 1 != args.length) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_finder_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = (String) args[0];
        notificationData.channelId = "com.fsecure.z2.nc.050.finder";
        return notificationData;
    }

    /**
     * App updated notice on the lifecycle channel; ticker and text are the same resource.
     */
    private NotificationData createLifecycleNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_app_updated);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_app_updated);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createBrowserNotification(int id) {
        if (this.context == null) {
            return null;
        }
        // -13 gets the active text and -14, the only other id routed here, gets the open text;
        // both fill the placeholder with a fixed name string.
        int textResId = id == -13 ? R.string.notification_browser_active : R.string.notification_browser_open;
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(textResId, "Shield Browser");
        notificationData.channelId = "com.fsecure.z2.nc.060.browsing";
        return notificationData;
    }

    /**
     * App attention notice on the lifecycle channel, using the fixed title string as ticker.
     */
    private NotificationData createAppLifecycleNotification() {
        if (this.context == null) {
            return null;
        }
        String text = this.context.getString(R.string.notification_app_attention);
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = "Mobile Shield";
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Protection-off notice on the lifecycle channel; ticker and text come from separate
     * resources.
     */
    private NotificationData createTitledLifecycleNotification() {
        if (this.context == null) {
            return null;
        }
        String ticker = this.context.getString(R.string.notification_protection_off_ticker);
        String text = this.context.getString(R.string.notification_protection_off_text);
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = ticker;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Subscription ready notice, with the fixed title string filled into the text and also used as
     * ticker.
     */
    private NotificationData createAppSubscriptionNotification() {
        if (this.context == null) {
            return null;
        }
        String text = this.context.getString(R.string.notification_subscription_ready, "Mobile Shield");
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = "Mobile Shield";
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = text;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Subscription changed notice; it shares its ticker resource with
     * createSubscriptionNoticeNotification.
     */
    private NotificationData createSubscriptionStatusNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_subscription_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_subscription_changed);
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Subscription problem notice with its own warning ticker, on the subscription channel.
     */
    private NotificationData createSubscriptionWarningNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_subscription_warning_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_subscription_problem);
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Subscription renewed notice, on the same channel and ticker as the changed notice.
     */
    private NotificationData createSubscriptionNoticeNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_subscription_ticker);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_subscription_renewed);
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Banking site notice, using the same resource as ticker and text, on the channel getChannelId
     * gives for the trusted banking site value.
     */
    private NotificationData createBankingNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = this.context.getString(R.string.notification_banking_site);
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_banking_site);
        notificationData.channelId = "com.fsecure.z2.nc.080.banking";
        return notificationData;
    }

    /**
     * Needs exactly two args, but reads only args[0], as a String, for both ticker and text.
     */
    private NotificationData createMessageNotification(Object... args) {
        if (this.context == null || 2 != args.length) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = (String) args[0];
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = (String) args[0];
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Builds the six alert kinds. text starts as the generic details string and keeps it for -46,
     * -44 and -23, which do not assign it again.
     */
    private NotificationData createAlertNotification(int id, Object... args) {
        NotificationData notificationData = new NotificationData();
        String text = this.context.getString(R.string.notification_alert_details);
        String title;
        String channelId;
        String ticker;
        switch (id) {
            case -53:
                // -53 uses one string as both ticker and title and has no text, so bigText is null
                // as well; buildNotification skips the big text style and raises the priority for
                // its channel.
                ticker = this.context.getString(R.string.notification_important_alert);
                text = null;
                channelId = "com.fsecure.z2.nc.110.important_alerts";
                title = ticker;
                break;
            case -47:
                title = this.context.getString(R.string.notification_family_rules_alert_title);
                // The literal is not empty, so the sign-in text is chosen.
                text = !"https://%1$s.gateway.example/client-api/v3/clients/me/products".isEmpty()
                        ? this.context.getString(R.string.notification_family_rules_sign_in) : this.context.getString(R.string.notification_family_rules_failed);
                channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                ticker = null;
                break;
            case -46:
                title = this.context.getString(R.string.notification_update_title);
                channelId = "com.fsecure.z2.nc.090.lifecycle";
                ticker = null;
                break;
            case -45: {
                // The signed-in flag picks both the title and, further down, which set of strings
                // the time-left texts use.
                boolean signedIn = ApplicationSettings.getInstance()
                        .getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                if (signedIn) {
                    title = this.context.getString(R.string.notification_family_rules_title);
                } else {
                    title = this.context.getString(R.string.notification_screen_time_title);
                }
                // Args are read by FamilyRulesArg ordinal, so at least five are needed or an
                // ArrayIndexOutOfBoundsException is thrown. The Boolean casts unbox, so a null in
                // those slots throws NullPointerException.
                int timeRemaining = ((Integer) args[FamilyRulesArg.TIME_REMAINING.ordinal()]).intValue();
                boolean timeLimitsEnabled = (Boolean) args[FamilyRulesArg.IS_TIME_LIMITS_ENABLED.ordinal()];
                boolean bedTime = (Boolean) args[FamilyRulesArg.IS_BED_TIME.ordinal()];
                boolean dailyLimitEnabled = (Boolean) args[FamilyRulesArg.IS_DAILY_LIMIT_ENABLED.ordinal()];
                ticker = null;
                // Bed time applies only when the user is signed in and time limits are on; it goes
                // to the alerts channel with the bed time end in the text.
                if (signedIn && timeLimitsEnabled && bedTime) {
                    String bedTimeEnd = (String) args[FamilyRulesArg.END_TIME_OF_BED_TIME.ordinal()];
                    text = this.context.getString(R.string.notification_bed_time, bedTimeEnd);
                    channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                    break;
                }
                // The time-left path needs time limits and the daily limit both on and some time
                // remaining, and it posts on the service channel.
                if (timeLimitsEnabled && dailyLimitEnabled && timeRemaining > 0) {
                    // timeRemaining is in milliseconds
                    int totalMinutes = timeRemaining / 60000;
                    // Example: 5,400,000 ms gives 90 minutes, so hours is 1 and minutes 30, and
                    // the hours-and-minutes text is used. 1,800,000 ms gives 0 hours and the
                    // minutes-only text, and 7,200,000 gives 2 hours, 0 minutes and the hours-only
                    // text. Below 60,000 ms the division yields 0 minutes.
                    int hours = totalMinutes / 60;
                    int minutes = totalMinutes - hours * 60;
                    channelId = "com.fsecure.z2.nc.020.family_rules_service";
                    if (signedIn) {
                        if (hours == 0) {
                            text = this.context.getString(R.string.notification_time_left_minutes, minutes);
                        } else if (minutes == 0) {
                            text = this.context.getString(R.string.notification_time_left_hours, hours);
                        } else {
                            text = this.context.getString(R.string.notification_time_left_hours_minutes, hours, minutes);
                        }
                        break;
                    }
                    // Not signed in: the same three choices, taken from the strings worded for
                    // today.
                    if (hours == 0) {
                        text = this.context.getString(R.string.notification_time_left_today_minutes, minutes);
                    } else if (minutes == 0) {
                        text = this.context.getString(R.string.notification_time_left_today_hours, hours);
                    } else {
                        text = this.context.getString(R.string.notification_time_left_today_hours_minutes, hours, minutes);
                    }
                    break;
                }
                if ("https://%1$s.gateway.example/client-api/v3/clients/me/products".isEmpty()
                        && timeLimitsEnabled && timeRemaining <= 0) {
                    Intent intent = new Intent(this.context, PasswordVerificationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.fsecure.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true);
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
                    // pending intent for an equal intent, so the extra is always current.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    text = this.context.getString(R.string.notification_time_used_up);
                    NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_action_more_time, this.context.getText(R.string.notification_action_more_time), pendingIntent);
                    notificationData.actions.add(action);
                    channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                    break;
                }
                // Every other combination keeps the generic details text on the service channel.
                channelId = "com.fsecure.z2.nc.020.family_rules_service";
                break;
            }
            case -44: {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The action opens this app's page in system settings.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setData(Uri.fromParts("package", this.context.getPackageName(), null));
                // Request code 0 and FLAG_CANCEL_CURRENT are used as in -45, but the two intents
                // differ in action and target, so the two pending intents do not replace each
                // other.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_action_app_info, this.context.getText(R.string.notification_action_app_info), pendingIntent);
                notificationData.actions.add(action);
                title = this.context.getString(R.string.notification_browsing_permission_title);
                channelId = "com.fsecure.z2.nc.060.browsing";
                ticker = null;
                break;
            }
            case -23:
                title = this.context.getString(R.string.notification_finder_permission_title);
                // The literal is not empty, so the finder channel is used.
                if (!"https://portal.example/iframe/-sso/tenant".isEmpty()) {
                    channelId = "com.fsecure.z2.nc.050.finder";
                } else {
                    channelId = "com.fsecure.z2.nc.020.family_rules_service";
                }
                ticker = null;
                break;
            // createNotificationData routes only the six ids above here, so this branch is not
            // reached from it.
            default:
                title = null;
                channelId = null;
                ticker = null;
                break;
        }
        notificationData.contentTitle = title;
        notificationData.contentText = text;
        // bigText mirrors text, so every alert that has text gets the expanded style.
        notificationData.bigText = text;
        notificationData.channelId = channelId;
        notificationData.tickerText = ticker;
        return notificationData;
    }

    /**
     * News notice on the lifecycle channel, without a ticker.
     */
    private NotificationData createLifecycleInfoNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_news);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Subscription info notice, with the fixed title string filled into the text and no ticker.
     */
    private NotificationData createSubscriptionInfoNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_subscription_info, "Mobile Shield");
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Needs exactly two args with a PushNotificationMessage first; the second is not read. Title
     * and body come from the message, and no ticker is set.
     */
    private NotificationData createPushNotification(Object... args) {
        if (this.context != null && 2 == args.length) {
            PushNotificationMessage pushNotificationMessage = (PushNotificationMessage) args[0];
            NotificationData notificationData = new NotificationData();
            notificationData.contentTitle = pushNotificationMessage.title;
            notificationData.contentText = pushNotificationMessage.body;
            notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
            return notificationData;
        }
        return null;
    }

    /**
     * The title carries the fixed title string in its placeholder; there is no ticker.
     */
    private NotificationData createSubscriptionTitledNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = this.context.getString(R.string.notification_subscription_change_title, "Mobile Shield");
        notificationData.contentText = this.context.getString(R.string.notification_subscription_change_text);
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    /**
     * Up-to-date notice on the lifecycle channel, with the fixed title string filled into the
     * text.
     */
    private NotificationData createAppInfoNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = "Mobile Shield";
        notificationData.contentText = this.context.getString(R.string.notification_up_to_date, "Mobile Shield");
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * App check notice with its own title resource and the fixed title string in the text.
     */
    private NotificationData createTitledAppInfoNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = this.context.getString(R.string.notification_app_check_title);
        notificationData.contentText = this.context.getString(R.string.notification_app_check_text, "Mobile Shield");
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Only bigText is set for the body, so buildNotification applies the big text style while
     * contentText stays as NotificationData initialises it.
     */
    private NotificationData createBigTextNotification() {
        if (this.context == null) {
            return null;
        }
        NotificationData notificationData = new NotificationData();
        notificationData.tickerText = null;
        notificationData.contentTitle = this.context.getString(R.string.notification_whats_new_title);
        notificationData.bigText = this.context.getString(R.string.notification_whats_new_text, "Mobile Shield");
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /** Positions of the family rules values in the arguments of notification -45. */
    public enum FamilyRulesArg {
        /**
         * The order of the constants defines the array indexes, so reordering them changes which
         * argument createAlertNotification reads for each value.
         */
        TIME_REMAINING,
        IS_TIME_LIMITS_ENABLED,
        IS_BED_TIME,
        END_TIME_OF_BED_TIME,
        IS_DAILY_LIMIT_ENABLED
    }
}
