/*
 * Holds one weekday's rules: a daily allowance and ad hoc extra time, both in milliseconds, an
 * on/off switch, and a list of time ranges. Constructors and setters validate input and throw
 * InvalidParameterException. parseTimeLimits turns comma-separated text into ranges. Every stored
 * range list is sorted by start with StartTimeComparator and checked by validateTimeLimits.
 */
package app.billing;

import com.fsecure.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public final class DaySchedule 
{
	/**
	 * Calendar weekday constant, checked in the constructor to be SUNDAY through SATURDAY (1 to
	 * 7).
	 */
	int day;
    public boolean enabled;
    public int dailyLimit; // in milliseconds
    public int adHocTime; // in milliseconds
    public ArrayList<TimeRange> timeLimits;
    
    public DaySchedule(final int weekday) throws InvalidParameterException{
    	// Defaults: no ranges, a full-day limit of 86,400,000 ms, disabled, and no ad hoc time.
    	this(weekday, null, 24*60*60*1000, false, 0);
    }

    public DaySchedule(final int weekday, int dailyLimit) throws InvalidParameterException {
        // parseTimeLimits(null) returns null, which setTimeLimits turns into an empty list. Unlike
        // the one-argument form, this schedule starts enabled.
        this(weekday, parseTimeLimits(null), dailyLimit, true, 0);
    }

    public DaySchedule(final int weekday, final ArrayList<TimeRange> timeLimits, final int dailyLimit, boolean enabled, final int adHocTime) throws InvalidParameterException {

        if (!(weekday == Calendar.MONDAY || weekday == Calendar.TUESDAY || weekday == Calendar.WEDNESDAY || weekday == Calendar.THURSDAY ||
                weekday == Calendar.FRIDAY || weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY))
        {
            throw new InvalidParameterException("Invalid parameter: Day");
        }

        this.day = weekday;

        // setTimeLimits keeps the caller's list itself and sorts it in place, so later changes to
        // that list show up here.
        setTimeLimits(timeLimits);
        setDailyLimit(dailyLimit);

        this.enabled = enabled;

        // Fields are already set when this check throws, but the half-built object never reaches
        // the caller.
        if (adHocTime < 0 || adHocTime > 24*60*60*1000)
        {
            throw new InvalidParameterException("Invalid parameter: AdHocTime");
        }

        this.adHocTime = adHocTime;
    }

    /**
     * Accepts text such as "0800-1200,1800-2000". It splits on commas, then each part on a hyphen,
     * and trims each side, which must be exactly four characters before TimeRange.parseTime
     * converts it. Null returns null. An empty string gives one part with no hyphen, so it throws.
     */
    public static ArrayList<TimeRange> parseTimeLimits(final String curfews)
            throws InvalidParameterException
    {
        ArrayList<TimeRange> curfewsList = null;

        if (curfews != null) {
            curfewsList = new ArrayList<TimeRange>();
            final String[] ranges = curfews.split(",");
            for (String range : ranges) {
                final String[] times = range.split("-");

                if (times.length != 2) {
                    throw new InvalidParameterException("Invalid parameter:" + range);
                }

                String from = times[0].trim();
                String until = times[1].trim();

                if (from.length() != 4 || until.length() != 4) {
                    throw new InvalidParameterException("Invalid parameter:" + range);
                }

                final int fromts = TimeRange.parseTime(from);
                final int untilts = TimeRange.parseTime(until);

                curfewsList.add(new TimeRange(fromts, untilts));
            }

            // The inner comparator needs an enclosing instance; a Monday schedule supplies it.
            final StartTimeComparator timeLimitsComparator = new DaySchedule(Calendar.MONDAY).new StartTimeComparator();
            Collections.sort(curfewsList, timeLimitsComparator);
            validateTimeLimits(curfewsList);
        }

        return curfewsList;
    }

    public final void setTimeLimits(final ArrayList<TimeRange> timeLimits)
            throws InvalidParameterException
    {
        if (timeLimits != null) {
            final StartTimeComparator timeLimitsComparator = new StartTimeComparator();
            Collections.sort(timeLimits, timeLimitsComparator);
            validateTimeLimits(timeLimits);

            this.timeLimits = timeLimits;
        } else {
            this.timeLimits = new ArrayList<TimeRange>();
        }
    }

    public final void setDailyLimit(final int dailyLimit)
            throws InvalidParameterException
    {
        // Valid limits run from 0 to 86,400,000 ms inclusive, one full day.
        if (dailyLimit < 0 || dailyLimit > 24*60*60*1000)
        {
            throw new InvalidParameterException("Invalid parameter: DailyLimit");
        }

        this.dailyLimit = dailyLimit;
    }

    /**
     * Requires strictly increasing starts, with each start after the previous end, so touching
     * ranges count as overlap: with 900–1000 then 1000–1100, prevUntil 1000 >= from 1000 throws.
     * The -1 starting values let the first range pass only when its from is 0 or more.
     */
    private static void validateTimeLimits(final ArrayList<TimeRange> timeLimits)
            throws InvalidParameterException 
    {
        int prevFrom = -1;
        int prevUntil = -1;

        for (TimeRange timeLimit : timeLimits) 
        {
            int from = timeLimit.from;
            if (prevFrom > from) 
            {
                throw new InvalidParameterException("TimeLimits are not sorted");
            }
            else if (prevFrom == from) 
            {
                throw new InvalidParameterException("Overlapping timelimits"); 
            }
            else if (prevUntil >= from) 
            {
                throw new InvalidParameterException("Overlapping timelimits"); 
            }
            else
            {
                prevFrom = from;
                prevUntil = timeLimit.until;
            }
        }
    }

    /**
     * Raw Comparator that casts both arguments to TimeRange and orders them by ascending from.
     * Equal starts compare as 0 and are left for validateTimeLimits to reject.
     */
    final class StartTimeComparator implements Comparator
    {
        @Override
        public final int compare(Object lhs, Object rhs)
        {
            TimeRange lhsStart = (TimeRange)lhs;
            TimeRange rhsStart = (TimeRange)rhs;

            return ((Integer)lhsStart.from).compareTo(rhsStart.from);
        }
    }
}
