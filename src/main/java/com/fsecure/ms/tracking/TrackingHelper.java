/*
 * Writes each event as one info log line; for example, trackEvent(80, "x") logs "event 80 [x]", a
 * format the tests parse.
 */
package com.fsecure.ms.tracking;

import android.util.Log;

import java.util.Arrays;

/**
 * Records usage events in the log.
 */
public final class TrackingHelper {
    private static final TrackingHelper INSTANCE = new TrackingHelper();

    public static TrackingHelper getInstance() {
        return INSTANCE;
    }

    public void trackEvent(int event, Object... values) {
        Log.i("TrackingHelper", "event " + event + " " + Arrays.toString(values));
    }
}
