/*
 * Keeps one instance over the preferences file update_information, created from the first context
 * passed in; later contexts are ignored. Readers fall back to defaults: the Undefined state, an
 * expiry date at the epoch, and windows of 30 and 7 days. update writes only the state and the
 * date, never the windows.
 */
package com.fsecure.ms.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The licence information that the licence server sends with its updates, kept in preferences.
 * The licence server is not part of this app, so nothing in the app calls update(): until a
 * state is stored the service state reads Undefined.
 */
public final class FsmsUpdateInformation {
    private static FsmsUpdateInformation instance;

    private final SharedPreferences preferences;

    private FsmsUpdateInformation(Context context) {
        preferences = context.getSharedPreferences("update_information", Context.MODE_PRIVATE);
    }

    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
            instance = new FsmsUpdateInformation(context);
        }
        return instance;
    }

    public ServiceState getServiceState() {
        // valueOf throws IllegalArgumentException if the stored text is not the exact name of a
        // constant.
        return ServiceState.valueOf(preferences.getString("service_state", ServiceState.Undefined.name()));
    }

    public Date getExpiryDate() {
        return new Date(preferences.getLong("expiry_date", 0));
    }

    /** Days before the expiry date from which the licence counts as expiring soon. */
    public int getExpiresSoonDays() {
        return preferences.getInt("expires_soon_days", 30);
    }

    /** Days before the expiry date from which the licence counts as expiring very soon. */
    public int getExpiresVerySoonDays() {
        return preferences.getInt("expires_very_soon_days", 7);
    }

    /** Stores the state and expiry date of a licence server update. */
    public void update(ServiceState serviceState, Date expiryDate) {
        // apply changes the in-memory values at once and writes to disk later, so a read that
        // follows already sees them.
        preferences.edit()
                .putString("service_state", serviceState.name())
                .putLong("expiry_date", expiryDate.getTime())
                .apply();
    }
}
