/*
 * Reads and writes typed settings in one private SharedPreferences file. put chooses the editor
 * call by the value's runtime type (Boolean, Integer, otherwise text) and saves with apply. get
 * looks the key's number up among all stored values and falls back to the defaults map. The typed
 * getters pass that result through Converter, so a key absent from both places reaches the
 * converter as null.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Settings kept in the SharedPreferences named by the store id, each under its key's number. A
 * setting never written reads as its default.
 */
public class SettingsStore<K extends SettingKey>
{
    public final Converter converter = new Converter();

    private final SharedPreferences preferences;
    private final Map<K, Object> defaults;

    public SettingsStore(final Context context, final String storeId, final Map<K, Object> defaults)
    {
        this.preferences = context.getSharedPreferences(storeId, Context.MODE_PRIVATE);
        this.defaults = defaults;
    }

    public final Object get(final K key)
    {
        // Preference names are the key number as text; null here means the key was never written,
        // so the defaults map decides.
        final Object value = preferences.getAll().get(String.valueOf(key.getKey()));
        return value != null ? value : defaults.get(key);
    }

    public final void put(final K key, final Object value)
    {
        final String name = String.valueOf(key.getKey());
        final SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else {
            // Anything that is not a Boolean or an Integer, such as a Long or a Float, is stored
            // as its toString text.
            editor.putString(name, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public final int getInt(final K key)
    {
        // Throws NumberFormatException when the value is neither a number nor digit text,
        // including null when the key has no default.
        return converter.convert(get(key), int.class);
    }

    public final boolean getBoolean(final K key)
    {
        return converter.convert(get(key), boolean.class);
    }

    public final String getString(final K key)
    {
        return converter.convert(get(key), String.class);
    }

    /**
     * Turns a stored value into the type asked for: a number or text into an int, a flag or text
     * into a boolean, anything into its text.
     */
    public static final class Converter
    {
        @SuppressWarnings("unchecked")
        public <T> T convert(final Object value, final Class<T> type)
        {
            if (type == int.class || type == Integer.class) {
                // A Number is truncated by intValue, so 3.7 gives 3. Anything else is parsed from
                // its text, so "12" gives 12, and null fails as the text "null".
                return (T) (value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(String.valueOf(value)));
            }
            if (type == boolean.class || type == Boolean.class) {
                // Only text equal to "true", ignoring case, gives true; null becomes "null" and so
                // reads false.
                return (T) Boolean.valueOf(String.valueOf(value));
            }
            return (T) (value == null ? null : value.toString());
        }
    }
}
