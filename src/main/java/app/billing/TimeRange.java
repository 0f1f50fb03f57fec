/*
 * Holds one curfew range as two mutable millisecond offsets and turns HHmm text into such an
 * offset.
 */
package app.billing;

import com.fsecure.applicationcontrol.InvalidParameterException;

/**
 * A curfew range of one day, in milliseconds after midnight.
 */
public final class TimeRange
{
    public int from;
    public int until;

    public TimeRange(final int from, final int until)
    {
        this.from = from;
        this.until = until;
    }

    /**
     * Reads a time of day written "HHmm", e.g. "2230", as milliseconds after midnight.
     */
    public static int parseTime(final String time) throws InvalidParameterException
    {
        // matches tests the whole string, so only exactly four digits pass; "930" and "09:30" both
        // fail.
        if (time == null || !time.matches("[0-9]{4}")) {
            throw new InvalidParameterException("Invalid parameter: time " + time);
        }
        final int hours = Integer.parseInt(time.substring(0, 2));
        final int minutes = Integer.parseInt(time.substring(2));
        if (hours > 23 || minutes > 59) {
            throw new InvalidParameterException("Invalid parameter: time " + time);
        }
        // For "2230": (22 * 60 + 30) * 60 * 1000 = 81,000,000. The largest accepted value, "2359",
        // gives 86,340,000.
        return (hours * 60 + minutes) * 60 * 1000;
    }
}
