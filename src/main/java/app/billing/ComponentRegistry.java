/*
 * Holds one lazily built AppControlSettings for the whole process and returns the same instance on
 * every later call.
 */
package app.billing;

import com.fsecure.ms.engine.MobileSecurityApplication;

/**
 * Holds the app's single components.
 */
public final class ComponentRegistry
{
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private AppControlSettings appControlSettings;

    public static ComponentRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Synchronized, so two threads asking at the same moment still share a single instance.
     */
    public synchronized AppControlSettingsApi getAppControlSettings()
    {
        if (appControlSettings == null) {
            appControlSettings = new AppControlSettings(MobileSecurityApplication.getContext());
        }
        return appControlSettings;
    }
}
