/*
 * Binds three application keys to the preferences file application_settings, with an empty
 * activation code, a zero launch count and a false sign-in as defaults. Each getInstance call
 * builds a new store, but all of them share stored values through the preferences. The constructor
 * needs the application context, so call getInstance only after the application's onCreate.
 */
package com.fsecure.ms.settings;

import com.fsecure.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

import app.billing.SettingKey;
import app.billing.SettingsStore;

/**
 * Application-wide settings.
 */
public final class ApplicationSettings extends SettingsStore<ApplicationSettings.Key> {

    public enum Key implements SettingKey {
        /**
         * Stored under "0", "1" and "2"; changing a number leaves the value saved under the old
         * one unread.
         */
        SAFE_ACTIVATION_CODE(0),
        UI_LAUNCHED_ON_EXPIRATION_COUNT(1),
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(2);

        private final int key;

        Key(int key) {
            this.key = key;
        }

        @Override
        public int getKey() {
            return key;
        }
    }

    private ApplicationSettings() {
        super(MobileSecurityApplication.getContext(), "application_settings", new HashMap<Key, Object>() {{
            put(Key.SAFE_ACTIVATION_CODE, "");
            put(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
            put(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
        }});
    }

    /** The settings over the application's context; the values live in its preferences. */
    public static ApplicationSettings getInstance() {
        return new ApplicationSettings();
    }
}
