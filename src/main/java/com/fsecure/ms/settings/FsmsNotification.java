/*
 * Names notification types; NotificationHelper.getChannelId maps each to a channel id and gives
 * null for harmful items.
 */
package com.fsecure.ms.settings;

/**
 * Notification types that other parts ask NotificationHelper.getChannelId about.
 */
public enum FsmsNotification {
    SHOW_WIFI_WARN_NOTIFICATION,
    SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
    SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION,
    SHOW_BROWSER_ENFORCEMENT_NOTIFICATION,
    SHOW_IN_APP_PUSH_NOTIFICATION,
    SHOW_HARMFUL_ITEMS_NOTIFICATION
}
