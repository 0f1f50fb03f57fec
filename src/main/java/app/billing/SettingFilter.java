/*
 * A predicate over a setting key and its current value; returning true keeps that setting.
 */
package app.billing;

/**
 * Picks settings by key and current value.
 */
public interface SettingFilter<K extends SettingKey>
{
    boolean accept(K key, Object value);
}
