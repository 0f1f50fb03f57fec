/*
 * Drives the shared LicenseManager by writing licence states through its updateInfo and running
 * its handler on the main looper. Expiry dates are set relative to now, so validity is measured
 * against the 30-day and 7-day windows. Because the manager is shared, the state is set back to
 * Undefined after each test.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import app.billing.LicenseStatus.ValidityState;

import com.fsecure.ms.settings.ServiceState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY = 86400000L;
    private final LicenseManager manager = LicenseManager.getInstance();

    private void store(ServiceState state, long fromNow) {
        manager.updateInfo.update(state, new Date(System.currentTimeMillis() + fromNow));
    }

    private void refresh() {
        // Sending 101 and then idling the main looper runs the handler's work before the
        // assertions, not later.
        manager.handler.sendEmptyMessage(101);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The licence server never stored anything: back to that for the next test. */
    @After
    public void forgetState() {
        // Undefined with the epoch date matches what the defaults read when nothing was written,
        // and the refresh lets the manager take it up.
        manager.updateInfo.update(ServiceState.Undefined, new Date(0));
        refresh();
    }

    @Test
    public void refreshTellsListenersOnceThenRepostsTheExpiringNotification() {
        List<ValidityState> heard = new ArrayList<>();
        LicenseManager.LicenseListener listener = (state, status) -> heard.add(status.validity);
        assertTrue(manager.addListener(listener));
        // Twenty days and an hour fall inside the 30-day window but outside the 7-day one; the
        // extra hour keeps the whole days at 20 while the test runs.
        store(ServiceState.Subscribed, 20 * DAY + 3600000);

        refresh();
        assertEquals(List.of(ValidityState.ExpiresSoon), heard);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first refresh reports the new state to the listener but posts no notification yet.
        assertEquals(0, shadowOf(notifications).size());

        // A second refresh with the state unchanged does not call the listener again, but it does
        // post notification -2.
        refresh();
        manager.removeListener(listener);
        assertEquals(1, heard.size());
        Notification expiring = shadowOf(notifications).getNotification(-2);
        assertEquals(20, manager.getLicense().getRemainingDays());
        assertEquals("Your subscription ends in 20 days. Renew it to stay protected.",
                expiring.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingStoredReadsNotActivated() {
        // Relies on forgetState from the previous test or on a fresh run: Undefined reads as not
        // activated.
        assertEquals(ValidityState.NotActivated, manager.computeStatus().validity);
        assertEquals(ServiceState.Undefined, manager.getServiceState());
    }

    @Test
    public void validityFollowsTheDaysLeft() {
        for (ServiceState state : new ServiceState[] {ServiceState.Subscribed, ServiceState.Trial}) {
            // Three days is inside the 7-day window, 20 days only inside the 30-day one, and 100
            // days outside both.
            store(state, 3 * DAY);
            assertEquals(ValidityState.ExpiresVerySoon, manager.computeStatus().validity);
            store(state, 20 * DAY);
            assertEquals(ValidityState.ExpiresSoon, manager.computeStatus().validity);
            store(state, 100 * DAY);
            // Far from expiry a trial still reads Trial and a subscription reads Valid.
            assertEquals(state == ServiceState.Trial ? ValidityState.Trial : ValidityState.Valid,
                    manager.computeStatus().validity);
            assertEquals(state, manager.getServiceState());
        }
    }

    @Test
    public void anExpiredTrialIsExpired() {
        // A trial that ended a day ago reads Expired for validity and for the reported service
        // state, although Trial is what stays stored.
        store(ServiceState.Trial, -DAY);
        assertEquals(ValidityState.Expired, manager.computeStatus().validity);
        assertEquals(ServiceState.Expired, manager.getServiceState());
    }
}
