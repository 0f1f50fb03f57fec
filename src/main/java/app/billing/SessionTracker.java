/*
 * Logs one licensed-session event through the shared TrackingHelper each time update is called,
 * stamped with the current time in milliseconds.
 */
package app.billing;

import com.fsecure.ms.tracking.TrackingHelper;

/**
 * Records each licensed session.
 */
public final class SessionTracker {
    static final int EVENT_LICENSED_SESSION = 90;

    private SessionTracker() {
    }

    public static void update() {
        TrackingHelper.getInstance().trackEvent(EVENT_LICENSED_SESSION, System.currentTimeMillis());
    }
}
