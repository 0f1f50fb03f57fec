/*
 * Applies merged Cosmos values to the app-control settings held by ComponentRegistry. handleValues
 * first turns the time section into seven DaySchedule objects through buildWeekSchedule and writes
 * them along with the time-limit switch. It then writes per-package policies, built by
 * buildAppPolicies, through applyPolicies. The HAS_APP_CONTROL_CONSENT flag decides whether the
 * remote application list is used; without consent, an empty policy map with a permissive default
 * is written instead. The result is false only when the week schedule or the policy map could not
 * be built.
 */
package app.billing;

import com.fsecure.applicationcontrol.InvalidParameterException;
import com.fsecure.ms.cosmos.CosmosMergedValues;
import com.fsecure.ms.cosmos.ICosmosValuesHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class AppControlCosmosHandler implements ICosmosValuesHandler
{
    private final String handlerName;

    public AppControlCosmosHandler()
    {
        handlerName = "AppCtrlCosmosValuesHandler";
    }

    /**
     * The week is validated before anything is written, so an invalid day writes nothing and
     * returns false. Schedules are written before policies, so a later policy failure leaves the
     * new schedules in place.
     */
    @Override
    public final boolean handleValues(final CosmosMergedValues cosmosMergedValues)
    {
        boolean isSuccess = false;
        final Map<String, DaySchedule> daySchedule = buildWeekSchedule(cosmosMergedValues.common.time);

        // Application policies are only applied when the user has consented to app control.
        boolean hasConsent = ComponentRegistry.getInstance().getAppControlSettings().isSettingFlagSet(AppControlSetting.HAS_APP_CONTROL_CONSENT);

        if (daySchedule != null)
        {
            boolean allowUnknown = false;

            boolean success = true;
            boolean enabled = cosmosMergedValues.common.time.enabled;

            AppControlSettingsApi appControl = ComponentRegistry.getInstance().getAppControlSettings();
            appControl.setTimeLimitsEnabled(enabled);

            // Iterate map and apply day schedule per day
            for (HashMap.Entry<String, DaySchedule> entry : daySchedule.entrySet())
            {
                // HashMap order is unspecified, so days arrive in no fixed order; each DaySchedule
                // carries its own weekday.
                appControl.setDaySchedule(entry.getValue());
            }

            if (hasConsent)
            {
                final Map<String, AppControlSettingsApi.Policy> policies = buildAppPolicies(cosmosMergedValues.common.applications);

                if (policies == null)
                {
                    // A null map means reading some entry threw; no policies are written and false
                    // is returned.
                    success = false;
                }
                // Set the whitelist/blacklist
                else
                {
                    allowUnknown = cosmosMergedValues.common.applications.control.allow_unknown;
                    // Packages missing from the map get this default: allow_unknown true gives
                    // AllowWithTimeLimits, and false gives BlockAlways. applyPolicies also inverts
                    // the flag into BLOCK_NEW_APPS.
                    AppControlSettingsApi.Policy policy = (allowUnknown ? AppControlSettingsApi.Policy.AllowWithTimeLimits : AppControlSettingsApi.Policy.BlockAlways);
                    success = applyPolicies(cosmosMergedValues.common.applications.control.enabled, policies, policy, allowUnknown);
                }
            }
            else
            {
                // If the user has not consented the app control,
                // set the default policy to AllowWithTimeLimits
                AppControlSettingsApi.Policy policy = AppControlSettingsApi.Policy.AllowWithTimeLimits;
                // Without consent, the remote list is ignored: an empty map, default
                // AllowWithTimeLimits, BLOCK_NEW_APPS false, and remote control off.
                success = applyPolicies(false, new HashMap<String, AppControlSettingsApi.Policy>(), policy, true);
            }

            isSuccess = success;
        }

        return isSuccess;
    }

    /**
     * Each day starts disabled, with a full-day limit and no ranges, and its lowercase name is
     * passed to getDay. Any InvalidParameterException discards the whole week and returns null,
     * never a partial map.
     */
    private static Map<String, DaySchedule> buildWeekSchedule(final CosmosMergedValues.Common.Time time)
    {
        Map<String, DaySchedule> week = null;

        try {
            week = new HashMap<String, DaySchedule>(7);

            week.put("sunday", new DaySchedule(Calendar.SUNDAY));
            week.put("monday", new DaySchedule(Calendar.MONDAY));
            week.put("tuesday", new DaySchedule(Calendar.TUESDAY));
            week.put("wednesday", new DaySchedule(Calendar.WEDNESDAY));
            week.put("thursday", new DaySchedule(Calendar.THURSDAY));
            week.put("friday", new DaySchedule(Calendar.FRIDAY));
            week.put("saturday", new DaySchedule(Calendar.SATURDAY));

            if (time.quota.enabled)
            {
                // Iterate map and apply quota per day
                for (HashMap.Entry<String, DaySchedule> entry : week.entrySet())
                {
                    CosmosMergedValues.Common.Time.Quota.QuotaDay quotaDay = time.quota.getDay(entry.getKey());

                    if (quotaDay == null)
                        continue;

                    if (quotaDay.enabled) {
                        DaySchedule daySchedule = entry.getValue();
                        // The quota duration is multiplied by 1000 because setDailyLimit takes
                        // milliseconds: 7200 becomes 7,200,000, which is two hours. Anything above
                        // 86,400 exceeds the cap and throws, which nulls the week.
                        daySchedule.setDailyLimit(quotaDay.duration * 1000);
                        daySchedule.enabled = quotaDay.enabled;
                    }
                }
            }

            if (time.curfew.enabled)
            {
                // Iterate map and apply curfew per day
                for (HashMap.Entry<String, DaySchedule> entry : week.entrySet())
                {
                    CosmosMergedValues.Common.Time.Curfew.CurfewDay curfewDay = time.curfew.getDay(entry.getKey());

                    if (curfewDay == null)
                        continue;

                    ArrayList<TimeRange> timeRanges = new ArrayList<TimeRange>();
                    for (CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range range : curfewDay.ranges)
                    {
                        // setTimeLimits sorts these ranges by start and throws if two share a
                        // start or one starts at or before the previous end.
                        timeRanges.add(new TimeRange(range.from, range.until));
                    }

                    DaySchedule daySchedule = entry.getValue();
                    // Curfew never sets enabled, so a day only becomes enabled through an enabled
                    // quota entry.
                    daySchedule.setTimeLimits(timeRanges);
                }
            }
        }
        catch (InvalidParameterException e)
        {
            week = null;
        }

        return week;
    }

    /**
     * A disallowed app is BlockAlways only while control is enabled, and otherwise
     * AllowWithTimeLimits. An allowed app is AllowAlways unless time_limited. A repeated packageId
     * keeps the last entry read. Any exception, such as a missing control map, yields null.
     */
    private static Map<String, AppControlSettingsApi.Policy> buildAppPolicies(final CosmosMergedValues.Common.Applications applications)
    {
        Map<String, AppControlSettingsApi.Policy> policies = new HashMap<String, AppControlSettingsApi.Policy>();

        try
        {
            for (Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp> entry : applications.control.map.entrySet())
            {
                AppControlSettingsApi.Policy policy = AppControlSettingsApi.Policy.AllowWithTimeLimits;
                CosmosMergedValues.Common.Applications.Control.ControlApp app = entry.getValue();

                if (!app.allowed)
                {
                    if (applications.control.enabled)
                    {
                        policy = AppControlSettingsApi.Policy.BlockAlways;
                    }

                }
                else
                {
                    if (!app.time_limited)
                    {
                        policy = AppControlSettingsApi.Policy.AllowAlways;
                    }
                }

                policies.put(app.packageId, policy);
            }
        }
        catch (Exception e)
        {
            policies = null;
        }

        return policies;
    }

    /**
     * This method has no failure path of its own and always returns true.
     */
    private static boolean applyPolicies(boolean remoteControlEnabled, Map<String, AppControlSettingsApi.Policy> policies, AppControlSettingsApi.Policy defaultPolicy, boolean allowUnknown)
    {
        boolean success = true;

        AppControlSettingsApi appControl = ComponentRegistry.getInstance().getAppControlSettings();
        appControl.setPolicies(policies, defaultPolicy);
        appControl.setSettingFlag(AppControlSetting.BLOCK_NEW_APPS, !allowUnknown);
        appControl.setSettingFlag(AppControlSetting.REMOTE_APP_CONTROL_ENABLED, remoteControlEnabled);

        return success;
    }
}
