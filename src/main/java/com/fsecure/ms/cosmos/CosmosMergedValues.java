/*
 * Mirrors the remote management document as plain public fields, nested under common as time, with
 * quota and curfew per day, and applications, with per-app control. Nothing is checked here:
 * missing objects stay null, missing flags false and numbers zero, so readers must test for null.
 * Both getDay helpers return null when the days map is absent and also when the day is not in it.
 */
package com.fsecure.ms.cosmos;

import java.util.List;
import java.util.Map;

/**
 * The merged values document of the remote management service, field for field as a JSON mapper
 * fills it. Quota durations are in seconds, curfew times in milliseconds after midnight, and days
 * are keyed by lower-case English day names.
 */
public class CosmosMergedValues {
    public Common common;

    public static class Common {
        public Time time;
        public Applications applications;

        public static class Time {
            public boolean enabled;
            public Quota quota;
            public Curfew curfew;

            public static class Quota {
                public boolean enabled;
                public Map<String, QuotaDay> days;

                public QuotaDay getDay(String day) {
                    return days == null ? null : days.get(day);
                }

                public static class QuotaDay {
                    public boolean enabled;
                    /**
                     * In seconds, so a one-hour daily quota arrives as 3600.
                     */
                    public int duration;
                }
            }

            public static class Curfew {
                public boolean enabled;
                public Map<String, CurfewDay> days;

                public CurfewDay getDay(String day) {
                    return days == null ? null : days.get(day);
                }

                public static class CurfewDay {
                    public List<Range> ranges;

                    public static class Range {
                        /**
                         * In milliseconds after midnight: 79,200,000 is 22:00 and 84,600,000 is
                         * 23:30.
                         */
                        public int from;
                        public int until;
                    }
                }
            }
        }

        public static class Applications {
            public Control control;

            public static class Control {
                public boolean enabled;
                /**
                 * Written with underscores to match the document's field names, as time_limited is
                 * below.
                 */
                public boolean allow_unknown;
                public Map<String, ControlApp> map;

                public static class ControlApp {
                    public String packageId;
                    public boolean allowed;
                    public boolean time_limited;
                }
            }
        }
    }
}
