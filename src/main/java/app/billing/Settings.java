/*
 * Holds named scan flags; isEnabled is true only for a key mapped to Boolean.TRUE, so a missing or
 * null entry reads false.
 */
package app.billing;

import java.util.Map;

/**
 * The scan settings a session is created with, by name.
 */
public final class Settings {
    private final Map<String, Boolean> values;

    public Settings(Map<String, Boolean> values) {
        this.values = values;
    }

    public boolean isEnabled(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
