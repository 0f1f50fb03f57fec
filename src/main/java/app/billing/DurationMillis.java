/*
 * Immutable wrapper around a millisecond count, with no conversions.
 */
package app.billing;

/**
 * A length of time in milliseconds.
 */
public final class DurationMillis {
    public final long millis;

    public DurationMillis(long millis) {
        this.millis = millis;
    }
}
