/*
 * Runs the app control settings under Robolectric. Remote management documents go in through
 * RemoteManagementService.deliver, and the results are read back from the settings object. Each
 * test starts from reset, disabled settings. The sample document is read from
 * stubs/merged-values.json, relative to the working directory. Together the tests pin down consent
 * handling, rejection of overlapping curfews, time and policy queries, listeners and curfew text
 * parsing.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.billing.AppControlSettingsApi.Policy;
import app.billing.stubs.RemoteManagementService;

import com.fsecure.applicationcontrol.InvalidParameterException;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControlTest {
    private AppControlSettingsApi settings;

    @Before
    public void setUp() {
        settings = ComponentRegistry.getInstance().getAppControlSettings();
        // reset and setEnabled(false) clear whatever an earlier test delivered or switched on.
        settings.reset();
        settings.setEnabled(false);
    }

    private boolean deliverSample(boolean consent) throws IOException {
        // Consent is set before delivery because the tests below show that it decides whether app
        // policies, the new-app flag and remote control are taken from the document.
        settings.setSettingFlag(AppControlSetting.HAS_APP_CONTROL_CONSENT, consent);
        try (FileReader document = new FileReader("stubs/merged-values.json")) {
            return RemoteManagementService.deliver(document);
        }
    }

    @Test
    public void remoteValuesReachTheSettingsWithConsent() throws IOException {
        assertTrue(deliverSample(true));

        DaySchedule monday = settings.getDaySchedule(Calendar.MONDAY);
        // 3,600,000 ms is one hour, and the curfew checked below, 79,200,000 to 84,600,000, runs
        // from 22:00 to 23:30.
        assertEquals(3600000, monday.dailyLimit);
        assertTrue(monday.enabled);
        assertEquals(1, monday.timeLimits.size());
        assertEquals(79200000, monday.timeLimits.get(0).from);
        assertEquals(84600000, monday.timeLimits.get(0).until);
        assertEquals(Policy.BlockAlways, settings.getPolicy(null, "com.example.game"));
        assertEquals(Policy.AllowAlways, settings.getPolicy(null, "com.example.school"));
        assertEquals(Policy.BlockAlways, settings.getPolicy(null, "com.example.unlisted"));
        assertTrue(settings.isSettingFlagSet(AppControlSetting.BLOCK_NEW_APPS));
        assertTrue(settings.isRemoteControlled());
    }

    @Test
    public void withoutConsentOnlyTheScheduleApplies() throws IOException {
        assertTrue(deliverSample(false));

        // Without consent the game keeps AllowWithTimeLimits and no app entries are stored, yet
        // the Monday limit still arrives.
        assertEquals(Policy.AllowWithTimeLimits, settings.getPolicy(null, "com.example.game"));
        assertEquals(0, settings.getCount());
        assertFalse(settings.isSettingFlagSet(AppControlSetting.BLOCK_NEW_APPS));
        assertFalse(settings.isRemoteControlled());
        assertEquals(3600000, settings.getDaySchedule(Calendar.MONDAY).dailyLimit);
    }

    @Test
    public void overlappingCurfewsDiscardTheWeek() {
        // Monday's second range starts at 82,800,000 (23:00), inside the first range, which ends
        // at 84,600,000 (23:30).
        String document = "{\"common\":{\"time\":{\"enabled\":true,\"quota\":{\"enabled\":false},"
                + "\"curfew\":{\"enabled\":true,\"days\":{\"monday\":{\"ranges\":["
                + "{\"from\":79200000,\"until\":84600000},{\"from\":82800000,\"until\":86000000}]}}}},"
                + "\"applications\":{\"control\":{\"enabled\":true,\"allow_unknown\":true,\"map\":{}}}}}";

        assertFalse(RemoteManagementService.deliver(new StringReader(document)));
        // Calendar.SUNDAY to SATURDAY is 1 to 7. A rejected document must leave no day schedule at
        // all, even for days it did not name.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertNull(settings.getDaySchedule(day));
        }
    }

    @Test
    public void readBackFollowsTheScheduleAndPolicies() throws IOException {
        deliverSample(true);
        Calendar monday = Calendar.getInstance();
        // Only the weekday and the time are set, so the date falls in the current week and the
        // result depends on the time of day alone.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 22);
        monday.set(Calendar.MINUTE, 30);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        assertTrue(settings.isWithinCurfew(monday));
        // From 22:30 to the curfew end at 23:30 is 60 minutes, or 3,600,000 ms.
        assertEquals(60 * 60000, settings.getCurfewRemaining(monday));
        monday.set(Calendar.HOUR_OF_DAY, 21);
        // 21:30 is before the 22:00 start.
        assertFalse(settings.isWithinCurfew(monday));

        settings.setAdHocTime(600000);
        // The one-hour daily limit plus 600,000 ms of ad hoc time gives 4,200,000.
        assertEquals(3600000 + 600000, settings.getRemainingTime(monday));

        // One blocked app is counted, even though getPolicy also blocks the unlisted app.
        assertEquals(1, settings.countPolicy(Policy.BlockAlways));
        // While app control is disabled even a blocked app is allowed; enabling it applies the
        // policy.
        assertTrue(settings.isAllowed("com.example.game"));
        settings.setEnabled(true);
        assertFalse(settings.isAllowed("com.example.game"));
        assertTrue(settings.isAllowed("com.example.school"));
    }

    @Test
    public void setEnabledTellsTheListeners() {
        List<Boolean> heard = new ArrayList<>();
        AppControlListener listener = heard::add;
        settings.addListener(listener);
        settings.setEnabled(true);
        // Once the listener is removed, the second setEnabled must not reach the list, so only
        // true is heard.
        settings.removeListener(listener);
        settings.setEnabled(false);

        assertEquals(List.of(true), heard);
        assertEquals(Policy.BasedOnCategory, Policy.fromValue(42));
        assertEquals(Policy.AllowAlways, Policy.fromValue(1));
    }

    @Test
    public void curfewTextIsParsedSortedAndChecked() throws InvalidParameterException {
        // Ranges come back sorted by start, so the 06:00 range comes first although it was written
        // second.
        ArrayList<TimeRange> ranges = DaySchedule.parseTimeLimits("2200-2330,0600-0700");
        assertEquals(2, ranges.size());
        // 6 * 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3600000, ranges.get(0).from);
        assertEquals(7 * 3600000, ranges.get(0).until);
        assertEquals(22 * 3600000, ranges.get(1).from);
        assertEquals(23 * 3600000 + 30 * 60000, ranges.get(1).until);

        // Each text breaks one rule: a two-digit time, three times in one range, a non-digit, an
        // hour over 23, and a 23:00 start inside 22:00 to 23:30.
        for (String bad : new String[] {"22-2330", "2200-2330-2400", "22x0-2330", "2500-2600", "2200-2330,2300-2359"}) {
            try {
                DaySchedule.parseTimeLimits(bad);
                fail(bad);
            } catch (InvalidParameterException expected) {
            }
        }
    }
}
