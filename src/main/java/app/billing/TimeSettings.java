/*
 * Shares one TimeSettings that holds the licence override time, and answers that expiry is
 * enforced whatever the context.
 */
package app.billing;

import android.content.Context;

/**
 * Time options of the licence check.
 */
public final class TimeSettings {
    private static final TimeSettings INSTANCE = new TimeSettings();

    /** A fixed time to check the licence against; -1000 when unset, as it is in this app. */
    public long overrideTime = -1000L;

    public static TimeSettings getInstance() {
        return INSTANCE;
    }

    /** The expiry date always applies. */
    public static boolean isExpiryEnforced(Context context) {
        return true;
    }
}
