/*
 * App-control setting names, each with a fixed integer key from 0 to 9 returned by getKey. Keys
 * are set explicitly, so reordering the constants does not change them.
 */
package app.billing;

public enum AppControlSetting implements SettingKey
{
    SETTINGS_VERSION(0),
    APPLICATION_CONTROL_ENABLED(1),
    TIME_LIMITS_ENABLED(2),
    FORCE_REFRESH_APPS(3),
    AD_HOC_TIME(4),
    MALFUNCTION_STATUS(5),
    BLOCK_NEW_APPS(6),
    HAS_APP_CONTROL_CONSENT(7),
    REMOTE_APP_CONTROL_ENABLED(8),
    REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE(9);

    private final int key;

    AppControlSetting(final int key)
    {
        this.key = key;
    }

    @Override
    public final int getKey()
    {
        return key;
    }
}
