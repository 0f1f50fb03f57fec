/*
 * Decides whether a package may run by combining the enabled flag, the package's own policy (or
 * the default for unlisted packages), the weekday's curfew ranges, and the day's limit measured
 * against today's foreground time from UsageStatsManager. Flags and numbers live in the
 * AppControlDefaults store, while policies, limits, update dates and schedules are plain fields.
 * Only the policies, the limits and the default policy reach the private preferences file, under
 * the keys "default", "p:<package>" and "l:<package>". Listeners hear only about changes to the
 * enabled flag.
 */
package app.billing;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App control state: flags and values in the AppControlDefaults store; the policy of each package
 * and of unlisted ones, the seven day schedules, per-app limits and last-update dates in memory.
 * save() writes the policies and limits to preferences and refresh() reads them back; with auto
 * sync on, every policy change is saved at once.
 */
public final class AppControlSettings implements AppControlSettingsApi
{
    /**
     * Used for the package manager, the usage statistics service and the availability check in
     * tryEnable.
     */
    private final Context context;
    private final AppControlDefaults store = new AppControlDefaults();
    /**
     * The constructor does not read this file, so policies and limits stay empty until refresh()
     * is called.
     */
    private final SharedPreferences saved;
    /**
     * A package with an entry here counts as managed for getApplications, getCount and
     * getTotalTime; a package without one falls back to defaultPolicy.
     */
    private final Map<String, Policy> policies = new HashMap<String, Policy>();
    /**
     * Written by setLimit and kept across save() and refresh() under the "l:" prefix.
     */
    private final Map<String, Integer> limits = new HashMap<String, Integer>();
    /**
     * Kept only in memory: save() does not write these dates, and refresh() leaves them untouched.
     */
    private final Map<String, Date> lastUpdates = new HashMap<String, Date>();
    /**
     * Slot index is the Calendar weekday minus one, so SUNDAY (1) is slot 0 and SATURDAY (7) is
     * slot 6; a null slot means no schedule for that day.
     */
    private final DaySchedule[] schedules = new DaySchedule[7];
    /**
     * Copy-on-write, so a listener may add or remove listeners while setEnabled is looping without
     * breaking the iteration.
     */
    private final List<AppControlListener> listeners = new CopyOnWriteArrayList<AppControlListener>();
    /**
     * Applies to packages with no entry of their own; it is also what reset() restores and what
     * refresh() uses when the file has no "default" key.
     */
    private Policy defaultPolicy = Policy.AllowWithTimeLimits;
    /**
     * Starts off; when on, only changes to the policy map save at once (setPolicies, setPolicy,
     * addApp, removeApp, reset).
     */
    private boolean autoSync;

    AppControlSettings(final Context context)
    {
        this.context = context;
        this.saved = context.getSharedPreferences("app_control_policies", Context.MODE_PRIVATE);
    }

    @Override
    public Set<String> getAllowedPackages()
    {
        // The result is a fresh copy, so callers may change it without touching the policies.
        return new HashSet<String>(getApplications(true));
    }

    @Override
    public Set<String> getInstalledPackageNames()
    {
        final Set<String> names = new HashSet<String>();
        // Queries the package manager again on every call.
        for (PackageInfo info : getInstalledPackages()) {
            names.add(info.packageName);
        }
        return names;
    }

    @Override
    public List<String> getBlockedPackages()
    {
        return getApplications(false);
    }

    @Override
    public int getSettingsVersion()
    {
        return store.getInt(AppControlSetting.SETTINGS_VERSION);
    }

    @Override
    public void setSettings(final Map<AppControlSetting, Object> settings)
    {
        // Merges the entries into the store; keys that are not in the map keep their values.
        for (Map.Entry<AppControlSetting, Object> entry : settings.entrySet()) {
            store.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public int getSettingValue(final AppControlSetting key)
    {
        return store.getInt(key);
    }

    @Override
    public void setSettingValue(final AppControlSetting key, final int value)
    {
        store.put(key, value);
    }

    @Override
    public boolean matches(final SettingFilter filter)
    {
        return hasSetting(filter);
    }

    @Override
    public void setSettingFlag(final AppControlSetting key, final boolean value)
    {
        store.put(key, value);
    }

    @Override
    public boolean isSettingFlagSet(final AppControlSetting key)
    {
        return store.getBoolean(key);
    }

    @Override
    public boolean hasSetting(final SettingFilter<AppControlSetting> filter)
    {
        // Walks every setting key with its stored value and stops at the first one the filter
        // accepts; if none is accepted, the result is false.
        for (AppControlSetting key : AppControlSetting.values()) {
            if (filter.accept(key, store.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<PackageInfo> getInstalledPackages()
    {
        return context.getPackageManager().getInstalledPackages(0);
    }

    @Override
    public ArrayList<String> getApplications(final boolean allowed)
    {
        final ArrayList<String> applications = new ArrayList<String>();
        // Only packages with an explicit entry are listed, so getPolicy returns that entry.
        // Passing allowed=true keeps every policy except BlockAlways, which means
        // AllowWithTimeLimits packages are listed as allowed.
        for (String packageName : policies.keySet()) {
            if ((getPolicy(null, packageName) != Policy.BlockAlways) == allowed) {
                applications.add(packageName);
            }
        }
        return applications;
    }

    @Override
    public void setPolicies(final Map<String, Policy> policies, final Policy defaultPolicy)
    {
        // Replaces the whole map, so any package missing from the argument falls back to the new
        // default.
        this.policies.clear();
        this.policies.putAll(policies);
        this.defaultPolicy = defaultPolicy;
        if (autoSync) {
            save();
        }
    }

    @Override
    public Policy getPolicy(final String category, final String packageName)
    {
        // The category is not used; the lookup goes by package name alone.
        final Policy policy = policies.get(packageName);
        return policy != null ? policy : defaultPolicy;
    }

    @Override
    public void setPolicy(final String packageName, final Policy policy)
    {
        policies.put(packageName, policy);
        if (autoSync) {
            save();
        }
    }

    @Override
    public boolean isAppControlAvailable(final Context context)
    {
        // App control depends on UsageStatsManager, which getUsedTime calls.
        return context.getSystemService(UsageStatsManager.class) != null;
    }

    @Override
    public boolean isEnabled()
    {
        return store.getBoolean(AppControlSetting.APPLICATION_CONTROL_ENABLED);
    }

    @Override
    public boolean isRemoteControlled()
    {
        return store.getBoolean(AppControlSetting.REMOTE_APP_CONTROL_ENABLED);
    }

    @Override
    public boolean tryEnable(final boolean enable)
    {
        // Only enabling needs the usage service; disabling always goes through and returns true.
        if (enable && !isAppControlAvailable(context)) {
            return false;
        }
        setEnabled(enable);
        return true;
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        // Listeners are told after the store is written, even when the value did not change.
        store.put(AppControlSetting.APPLICATION_CONTROL_ENABLED, enabled);
        for (AppControlListener listener : listeners) {
            listener.onChanged(enabled);
        }
    }

    @Override
    public void addApp(final String packageName)
    {
        // An app that is already listed keeps its policy. A new app gets the current default as an
        // explicit entry, so changing the default later does not change that app.
        if (!policies.containsKey(packageName)) {
            setPolicy(packageName, defaultPolicy);
        }
    }

    @Override
    public void removeApp(final String packageName)
    {
        // Also drops the package's limit and update date; afterwards the package follows the
        // default policy.
        policies.remove(packageName);
        limits.remove(packageName);
        lastUpdates.remove(packageName);
        if (autoSync) {
            save();
        }
    }

    @Override
    public void setLimit(final String packageName, final int limit)
    {
        // Not saved even when auto sync is on; the value reaches preferences only with the next
        // save().
        limits.put(packageName, limit);
    }

    @Override
    public void setDaySchedule(final DaySchedule daySchedule)
    {
        // day must be a Calendar weekday from 1 to 7; for example Monday (2) goes to slot 1. The
        // call replaces any earlier schedule for that day.
        schedules[daySchedule.day - 1] = daySchedule;
    }

    @Override
    public void setTimeLimitsEnabled(final boolean enabled)
    {
        store.put(AppControlSetting.TIME_LIMITS_ENABLED, enabled);
    }

    @Override
    public void setAdHocTime(final int adHocTime)
    {
        store.put(AppControlSetting.AD_HOC_TIME, adHocTime);
    }

    /** The schedule written for the weekday, or null while none is. */
    @Override
    public DaySchedule getDaySchedule(final int weekday)
    {
        return schedules[weekday - 1];
    }

    /** Milliseconds until the curfew range the time falls in ends; 0 outside curfew. */
    @Override
    public int getCurfewRemaining(final Calendar calendar)
    {
        final TimeRange range = findCurfew(calendar);
        // For example, with a range from 20:00 to 22:00 and a time of 21:30, the result is
        // 79,200,000 − 77,400,000 = 1,800,000 ms, which is 30 minutes.
        return range == null ? 0 : range.until - timeOfDay(calendar);
    }

    @Override
    public int getTotalTime()
    {
        // Adds up only the managed packages, and each package makes its own usage query.
        int total = 0;
        for (String packageName : policies.keySet()) {
            total += getUsedTime(packageName);
        }
        return total;
    }

    /** The package's foreground time since midnight, from the system's usage statistics. */
    @Override
    public int getUsedTime(final String packageName)
    {
        final Calendar midnight = Calendar.getInstance();
        // The current time is captured before the fields are cleared, so the same Calendar yields
        // both the end of the window and the local midnight that starts it.
        final long now = midnight.getTimeInMillis();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        final UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        // The aggregated map is keyed by package name; a package with no usage today is absent
        // from it and counts as 0.
        final UsageStats stats = usage.queryAndAggregateUsageStats(midnight.getTimeInMillis(), now).get(packageName);
        return stats == null ? 0 : (int) stats.getTotalTimeInForeground();
    }

    /** The day's limit plus today's ad hoc time, less the time used today. */
    @Override
    public int getRemainingTime(final Calendar calendar)
    {
        final DaySchedule schedule = getDaySchedule(calendar.get(Calendar.DAY_OF_WEEK));
        // With no schedule for the day, the limit is a full day of 86,400,000 ms. For example, a
        // limit of 3,600,000, ad hoc time of 600,000 and 3,000,000 used gives 1,200,000; the
        // result goes negative once usage passes the allowance.
        final int limit = schedule == null ? 24 * 60 * 60 * 1000 : schedule.dailyLimit;
        return limit + store.getInt(AppControlSetting.AD_HOC_TIME) - getTotalTime();
    }

    @Override
    public Date getLastUpdate(final String packageName)
    {
        return lastUpdates.get(packageName);
    }

    @Override
    public void setLastUpdate(final String packageName, final Date date)
    {
        lastUpdates.put(packageName, date);
    }

    @Override
    public void setAutoSync(final boolean autosync)
    {
        this.autoSync = autosync;
    }

    @Override
    public boolean isWithinCurfew(final Calendar calendar)
    {
        return findCurfew(calendar) != null;
    }

    private TimeRange findCurfew(final Calendar calendar)
    {
        final DaySchedule schedule = getDaySchedule(calendar.get(Calendar.DAY_OF_WEEK));
        final int time = timeOfDay(calendar);
        if (schedule != null) {
            // The first range that contains the time wins; from is inclusive and until is
            // exclusive, so at exactly the until time that range has already ended.
            for (TimeRange range : schedule.timeLimits) {
                if (range.from <= time && time < range.until) {
                    return range;
                }
            }
        }
        return null;
    }

    private static int timeOfDay(final Calendar calendar)
    {
        // For example, 07:30:15.250 gives ((7×60+30)×60+15)×1000+250 = 27,015,250 ms since
        // midnight.
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
                + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
    }

    /** Reads the saved policies and limits back. */
    @Override
    public void refresh()
    {
        // Clears only what save() writes; update dates and schedules stay as they are.
        policies.clear();
        limits.clear();
        defaultPolicy = Policy.fromValue(saved.getInt("default", Policy.AllowWithTimeLimits.value));
        for (Map.Entry<String, ?> entry : saved.getAll().entrySet()) {
            // The first two characters of every key are dropped; "default" matches neither prefix,
            // so it is skipped here.
            final String name = entry.getKey().substring(2);
            if (entry.getKey().startsWith("p:")) {
                policies.put(name, Policy.fromValue((Integer) entry.getValue()));
            } else if (entry.getKey().startsWith("l:")) {
                limits.put(name, (Integer) entry.getValue());
            }
        }
    }

    @Override
    public void save()
    {
        // Clearing first means packages removed since the last save do not linger, and everything
        // is written in one editor batch.
        final SharedPreferences.Editor editor = saved.edit().clear().putInt("default", defaultPolicy.value);
        for (Map.Entry<String, Policy> entry : policies.entrySet()) {
            editor.putInt("p:" + entry.getKey(), entry.getValue().value);
        }
        for (Map.Entry<String, Integer> entry : limits.entrySet()) {
            editor.putInt("l:" + entry.getKey(), entry.getValue());
        }
        // apply() commits to memory at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void addListener(final AppControlListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final AppControlListener listener)
    {
        listeners.remove(listener);
    }

    /** Forgets every policy, limit, update date and schedule. */
    @Override
    public void reset()
    {
        policies.clear();
        limits.clear();
        lastUpdates.clear();
        // With every slot empty, each day has no curfew and a full day's limit.
        Arrays.fill(schedules, null);
        defaultPolicy = Policy.AllowWithTimeLimits;
        if (autoSync) {
            save();
        }
    }

    @Override
    public int getCount()
    {
        // Counts explicit entries only, not unlisted packages that follow the default.
        return policies.size();
    }

    @Override
    public int countPolicy(final Policy policy)
    {
        int count = 0;
        for (Policy value : policies.values()) {
            if (value == policy) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Set<String> getPackageNames()
    {
        // This is the map's own key set, so it reflects later adds and removals.
        return policies.keySet();
    }

    @Override
    public boolean isActive()
    {
        // Active means enabled and without the malfunction flag set.
        return isEnabled() && !hasMalfunction();
    }

    @Override
    public boolean isReady()
    {
        // Ready depends only on the consent flag.
        return isSettingFlagSet(AppControlSetting.HAS_APP_CONTROL_CONSENT);
    }

    @Override
    public boolean hasMalfunction()
    {
        return store.getBoolean(AppControlSetting.MALFUNCTION_STATUS);
    }

    /**
     * While app control is on: never for a blocked package, always for an always-allowed one, and
     * for the rest only outside curfew with time left when time limits are on.
     */
    @Override
    public boolean isAllowed(final String packageId)
    {
        // When app control is off, every package is allowed whatever its policy.
        if (!isEnabled()) {
            return true;
        }
        // Unlisted packages are judged by the default policy.
        switch (getPolicy(null, packageId)) {
            case BlockAlways:
                return false;
            case AllowAlways:
                return true;
            default:
                final Calendar now = Calendar.getInstance();
                // Covers AllowWithTimeLimits. With time limits off the app is allowed; otherwise
                // the time must be outside curfew and the remaining time must be positive. The
                // remaining time is shared across all managed packages, not counted per app.
                return !store.getBoolean(AppControlSetting.TIME_LIMITS_ENABLED)
                        || (!isWithinCurfew(now) && getRemainingTime(now) > 0);
        }
    }
}
