/*
 * Gives each setting the number that SettingsStore turns into its preference name, so 2 becomes
 * "2".
 */
package app.billing;

/**
 * A setting of a SettingsStore; getKey is the number it is stored under.
 */
public interface SettingKey
{
    int getKey();
}
