/*
 * Supplies SettingsStore with the initial value of every AppControlSetting, along with the
 * application context and a fixed string.
 */
package app.billing;

import com.fsecure.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

final class AppControlDefaults extends SettingsStore<AppControlSetting> {

    static boolean isDebugBuild() {


        return false;
    }

    AppControlDefaults() {
        super(MobileSecurityApplication.getContext(), "42c9cb94-d5a8-49a6-82a1-2c158122edbc", new HashMap<AppControlSetting, Object>() {{
            put(AppControlSetting.SETTINGS_VERSION, 1);
            // isDebugBuild returns false, so this default is false whether or not a context
            // exists.
            put(AppControlSetting.APPLICATION_CONTROL_ENABLED, MobileSecurityApplication.getContext() != null && AppControlDefaults.isDebugBuild());
            put(AppControlSetting.TIME_LIMITS_ENABLED, false);
            put(AppControlSetting.FORCE_REFRESH_APPS, false);
            put(AppControlSetting.AD_HOC_TIME, 0);
            put(AppControlSetting.MALFUNCTION_STATUS, false);
            // New apps start blocked and consent starts absent; AppControlCosmosHandler rewrites
            // BLOCK_NEW_APPS on each applied update.
            put(AppControlSetting.BLOCK_NEW_APPS, true);
            put(AppControlSetting.HAS_APP_CONTROL_CONSENT, false);
            put(AppControlSetting.REMOTE_APP_CONTROL_ENABLED, false);
            put(AppControlSetting.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE, false);
        }});
    }
}
