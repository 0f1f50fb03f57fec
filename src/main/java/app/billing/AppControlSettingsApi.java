package app.billing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppControlSettingsApi
{
    /**
     * Each constant carries the int that fromValue maps back; -1 means the policy is decided by
     * category.
     */
    enum Policy
    {
        BasedOnCategory(-1),
        BlockAlways(0),
        AllowAlways(1),
        AllowWithTimeLimits(2);
        
        /**
         * Int-keyed lookup filled once when the enum class is initialised.
         */
        private static final SparseArray<Policy> lookup = new SparseArray<AppControlSettingsApi.Policy>();
        
        static {
            for (Policy t : Policy.values()) {
                lookup.put(t.value, t);
            }
        }
        
        final int value;
        
        /**
         * Constructs a new <code>Policy</code> object with a given value. 
         * 
         * @param value Value
         */
        Policy(final int value)
        {
            this.value = value;
        }
        
        /**
         * Get the enum associated with the given numeric id. If the given id
         * does not map to any enum, {@link #BasedOnCategory} is returned.
         */
        public static Policy fromValue(final int id)
        {
            // Unknown ids fall back to BasedOnCategory instead of null.
            return lookup.get(id) == null ? Policy.BasedOnCategory : lookup.get(id);
        }
    }


    Set<String> getAllowedPackages();
    Set<String> getInstalledPackageNames();
    List<String> getBlockedPackages();
    
    int getSettingsVersion();
    
    void setSettings(Map<AppControlSetting, Object> settings);
    
    /**
     * Gets the setting.
     * @param key the {@link SettingKey} of the setting.
     * @return the setting value
     */
    int getSettingValue(AppControlSetting key);

    /**
     * Sets a setting with an int value.
     */
    void setSettingValue(AppControlSetting key, int value);

    /**
     * Checks if the filter has matches.
     * @return True if have matches, otherwise False.
     */
    boolean matches(SettingFilter filter);


    /**
     * Sets a setting flag.
     * @param key the {@link SettingKey} of the setting
     */
    void setSettingFlag(AppControlSetting key, boolean value);
    
    /**
     * handleValues reads HAS_APP_CONTROL_CONSENT through this to decide whether remote policies
     * apply.
     */
    boolean isSettingFlagSet(AppControlSetting key);
    
    /**
     * Checks if the filter has matches.
     * @return True if have matches, otherwise False.
     */
    boolean hasSetting(SettingFilter<AppControlSetting> filter);

        
    List<PackageInfo> getInstalledPackages();
    
    ArrayList<String> getApplications(boolean allowed);
    
    /**
     * handleValues passes a map keyed by package id together with the policy it uses for packages
     * that are not listed.
     */
    void setPolicies(Map<String, Policy> policies, Policy defaultPolicy);

    /**
     * Get policy by package name
     * @param packageName Package name
     * @return the {@link Policy} of the package
     */
    Policy getPolicy(String category, String packageName);

    /**
     * Sets a policy.
     * @param packageName Package name
     * @param policy Policy to set
     */
    void setPolicy(String packageName, Policy policy);
    
    boolean isAppControlAvailable(final Context context);
    
    boolean isEnabled();

    boolean isRemoteControlled();

    boolean tryEnable(boolean enable);

    void setEnabled(boolean enabled);

    void addApp(String packageName);

    /**
     * Removes data row by package name.
     * @param packageName Package name to remove
     */
    void removeApp(String packageName);
    
    void setLimit(String packageName, int limit);
    
    /**
     * handleValues calls this once for each of the seven weekdays, in no fixed order.
     */
    void setDaySchedule(DaySchedule daySchedule);
    
    /**
     * handleValues sets this from the Cosmos time values before any day schedule is written.
     */
    void setTimeLimitsEnabled(boolean enabled);

    /**
     * Sets AdHocTime for time limit override.
     * @param adHocTime the extra time allowed for today.
     */
    void setAdHocTime(int adHocTime);
    
    DaySchedule getDaySchedule(int weekday);

    /**
     * Gets curfew remaining in the given time range.
     * @param calendar Date and time to calculate for
     * @return Remaining time
     */
    int getCurfewRemaining(Calendar calendar);
    
    int getTotalTime();
    
    int getUsedTime(String packageName);

    /**
     * Gets remaining time left from time limit.
     * @return Remaining time
     */
    int getRemainingTime(final Calendar calendar);
    
    Date getLastUpdate(String packageName);
    
    void setLastUpdate(String packageName, Date date);
    
    void setAutoSync(boolean autosync);
    
    /**
     * Is current date and time within curfew?
     * @param calendar Date and time to check
     * @return Is within curfew
     */
    boolean isWithinCurfew(Calendar calendar);
    
    void refresh();
    
    void save();
    
    void addListener(AppControlListener listener);
    
    void removeListener(AppControlListener listener);
    void reset();

    /**
     * Gets how many packages are added to the list.
     * @return the number of packages in the List.
     */
    int getCount();

    /**
     * How many packages are assigned to a certain Policy?
     *
     * @param policy the policy to be checked.
     * @return The number of packages assigned to the given Policy.
     */
    int countPolicy(Policy policy);

    Set<String> getPackageNames();

    boolean isActive();
    
    boolean isReady();
    
    boolean hasMalfunction();
    
    /**
     * Is user allowed to use application?
     * @param packageId Package name application to check
     * @return Is allowed
     */
    boolean isAllowed(String packageId);
}
