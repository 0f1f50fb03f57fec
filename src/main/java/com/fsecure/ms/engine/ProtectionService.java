/*
 * A static helper with no instances; refreshNotification builds a fresh NotificationHelper on each
 * call and ignores whether anything was posted.
 */
package com.fsecure.ms.engine;

import android.content.Context;

import app.billing.NotificationHelper;

/**
 * Keeps the licence notification current.
 */
public final class ProtectionService {

    private ProtectionService() {
    }

    /** Posts the expiring licence notification (-2) again, with the remaining days of now. */
    public static void refreshNotification(Context context) {
        new NotificationHelper(context).showNotification(-2);
    }
}
