/*
 * Checks NotificationHelper against Robolectric's notification manager: which channels its
 * constructor makes or removes, what each notification id posts with its arguments, and that bad
 * requests post nothing. show asserts that the post succeeded and fetches the notification by the
 * same negative id. Where a text depends on licence or sign-in state, that state is written
 * through LicenseManager and ApplicationSettings, and the licence state is reset afterwards.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.settings.ServiceState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private List<String> channelIds() {
        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            ids.add(channel.getId());
        }
        return ids;
    }

    private Notification show(int id, Object... args) {
        assertTrue(new NotificationHelper(context).showNotification(id, args));
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification notification, String key) {
        // Throws NullPointerException if the extra is missing, which fails the test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void channelsAreMadeAndAHarmfulItemsAlertIsPosted() {
        // Every channel is deleted first, so the count shows what the constructor alone creates.
        for (String id : channelIds()) {
            manager.deleteNotificationChannel(id);
        }
        NotificationHelper helper = new NotificationHelper(context);
        assertEquals(12, channelIds().size());
        assertTrue(channelIds().contains("com.fsecure.z2.nc.050.finder"));
        assertTrue(channelIds().contains(context.getString(com.fsecure.ms.a1croatia.R.string.ultralight_notification_channel_id)));

        assertTrue(helper.showNotification(-5));
        Notification notification = shadowOf(manager).getNotification(-5);
        assertEquals(0x7f07015d, notification.getSmallIcon().getResId());
        assertEquals("com.fsecure.z2.nc.010.harmful_items", notification.getChannelId());
        // 48 is FLAG_AUTO_CANCEL (16) plus FLAG_NO_CLEAR (32), and priority 1 is PRIORITY_HIGH.
        assertEquals(48, notification.flags);
        assertEquals(1, notification.priority);
        assertEquals("Harmful items were found on your device. Tap to review them.", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Mobile Shield", text(notification, Notification.EXTRA_TITLE));
    }

    @Test
    public void legacyChannelsAreAllReplaced() {
        // Importance 3 is IMPORTANCE_DEFAULT. The known legacy id and an arbitrary id must both
        // go, so every channel outside the current twelve is deleted.
        manager.createNotificationChannel(new NotificationChannel("com.f-secure.safe.notification.channel.default", "Old", 3));
        manager.createNotificationChannel(new NotificationChannel("old.other", "Old other", 3));

        new NotificationHelper(context);

        List<String> ids = channelIds();
        assertFalse(ids.contains("com.f-secure.safe.notification.channel.default"));
        assertFalse(ids.contains("old.other"));
        assertEquals(12, ids.size());
    }

    @Test
    public void argumentsAreFormattedIntoTheText() {
        // -12 puts its single argument, a file name, into the text.
        assertEquals("scan.apk was harmful and has been removed.", text(show(-12, "scan.apk"), Notification.EXTRA_TEXT));

        // time remaining, time limits on, bed time, bed time end, daily limit on
        Notification limit = show(-45, 5400000, true, false, "07:00", true);
        // In the show(-45, ...) call above, 5,400,000 ms is 1 h 30 min; with the user not signed
        // in and bed time off, the text gives the time left.
        assertEquals("Screen time", text(limit, Notification.EXTRA_TITLE));
        assertEquals("Time left today: 1 h 30 min.", text(limit, Notification.EXTRA_TEXT));
        assertEquals("com.fsecure.z2.nc.020.family_rules_service", limit.getChannelId());

        // Signing in and turning bed time on change together here, so this checks the combined
        // case: a different title, the end time in the text and the alerts channel.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        Notification bedTime = show(-45, 5400000, true, true, "07:00", true);
        assertEquals("Family rules", text(bedTime, Notification.EXTRA_TITLE));
        assertEquals("Bedtime: the device is locked until 07:00.", text(bedTime, Notification.EXTRA_TEXT));
        assertEquals("com.fsecure.z2.nc.030.family_rules_alerts", bedTime.getChannelId());
    }

    @Test
    public void appInfoAlertCarriesItsAction() {
        Notification notification = show(-44);
        assertEquals(1, notification.actions.length);
        assertEquals("App info", notification.actions[0].title.toString());
        assertEquals(0x7f070169, notification.actions[0].getIcon().getResId());
        assertEquals("com.fsecure.z2.nc.060.browsing", notification.getChannelId());
        // Flags 16 is FLAG_AUTO_CANCEL alone, unlike the harmful items alert, which also sets
        // FLAG_NO_CLEAR.
        assertEquals(16, notification.flags);
    }

    @Test
    public void expiringLicenceTellsTheDaysAndHowToManageDevices() {
        // Ten days and an hour ahead, so the text reads 10 whole days.
        LicenseManager.getInstance().updateInfo.update(ServiceState.Subscribed, new Date(System.currentTimeMillis() + 10 * 86400000L + 3600000));
        try {
            Notification notification = show(-2);
            assertEquals("Your subscription ends in 10 days. Renew it to stay protected.", text(notification, Notification.EXTRA_TEXT));
            // The expanded text is the short text followed by a paragraph on managing devices.
            assertEquals("Your subscription ends in 10 days. Renew it to stay protected.\n\n"
                    + "To manage your devices, open Upravljanje uređajima in your account.", text(notification, Notification.EXTRA_BIG_TEXT));
            assertEquals("com.fsecure.z2.nc.100.subscription", notification.getChannelId());
        } finally {
            // Reset even when the test fails, so later tests see the Undefined state.
            LicenseManager.getInstance().updateInfo.update(ServiceState.Undefined, new Date(0));
        }
    }

    @Test
    public void wrongArgumentsAndUnknownIdsPostNothing() {
        NotificationHelper helper = new NotificationHelper(context);
        // -4 with no arguments and the unknown id -99 both return false, and nothing reaches the
        // manager.
        assertFalse(helper.showNotification(-4));
        assertFalse(helper.showNotification(-99));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notificationStateIsTracked() throws Exception {
        new NotificationHelper(context).reportNotificationState();

        String message = ShadowLog.getLogsForTag("TrackingHelper").get(0).msg;
        assertTrue(message, message.startsWith("event 80 ["));
        // The log line is "event 80 [" plus the JSON state plus "]", the form TrackingHelper
        // writes for one value, so cutting the prefix and the last bracket leaves JSON that
        // parses.
        JSONObject state = new JSONObject(message.substring("event 80 [".length(), message.length() - 1));
        assertTrue(state.getBoolean("notifications_enabled"));
        // One entry per channel: the twelve the constructor creates.
        assertEquals(12, state.getJSONArray("channels").length());
    }

    @Test
    public void channelIdsOfNotificationTypes() {
        assertEquals("com.fsecure.z2.nc070.wifi", NotificationHelper.getChannelId(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION));
        // This lookup gives harmful items no channel id, although the harmful items alert is
        // posted on a channel of its own.
        assertNull(NotificationHelper.getChannelId(FsmsNotification.SHOW_HARMFUL_ITEMS_NOTIFICATION));
    }
}
