/*
 * Observer registered through AppControlSettingsApi.addListener and passed an enabled state.
 */
package app.billing;

public interface AppControlListener
{
    void onChanged(boolean enabled);
}
