/*
 * Hands out one shared TimeSource whose getCurrentDate returns a new Date from the system clock on
 * each call; the context is not used.
 */
package app.billing;

import android.content.Context;

import java.util.Date;

/**
 * The current time, from the system clock.
 */
public final class TimeSource {
    private static final TimeSource INSTANCE = new TimeSource();

    public static TimeSource getInstance(Context context) {
        return INSTANCE;
    }

    public Date getCurrentDate() {
        return new Date();
    }
}
