package ru.oblerex.asteriumapp.device_control;

import android.content.Context;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Track duration descrete scale
 */
public class TrackDurations {
    /**
     * All values are minutes, including the last group: 120 is 2 hours and 1440 is 24 hours. Index
     * 0 means off.
     */
    private static final int INTERVALS[] = new int[] {
            0, // OFF
            1, 2, 3, 4, 5, 6, 7, 8, 9, // minutes
            10, 15, 20, 30, 60, // minutes
            120, 360, 720, 1440}; // hours

    /**
     * Out-of-range positions clamp: -1 gives 0, and 19 or more gives 1440.
     */
    public static int getIntervalAt(int pos) {
        if(pos < 0) {
            return INTERVALS[0];
        } else {
            if (pos >= INTERVALS.length) {
                return INTERVALS[INTERVALS.length - 1];
            } else {
                return INTERVALS[pos];
            }
        }
    }

    /**
     * An exact match returns its index. Otherwise the closest value wins, and the strict
     * comparison keeps the lower one on ties, so 25 gives index 12 (20), not 13 (30).
     */
    public static int findNearestIndex(int interval) {
        int index = 0;
        int delta = INTERVALS[INTERVALS.length-1];
        for(int i = 0; i < INTERVALS.length; i++) {
            if(INTERVALS[i] == interval) {
                return i;
            } else {
                int d = Math.abs(INTERVALS[i] - interval);
                if(d < delta) {
                    delta = d;
                    index = i;
                }
            }
        }
        return index;
    }

    public static int getIntervalCount() {
        return INTERVALS.length;
    }

    /**
     * Thresholds must stay in step with getIntervalUnit. Hours use integer division, so 90 gives
     * "1", and 1440 gives "24" hours rather than 1 day.
     */
    public static String formatInterval(Context ctx, int minutes) {
        String str;
        if(minutes == 0) {
            str = ctx.getString(R.string.abc_interval_off);
        } else {
            if (minutes < 60) {
                str = "" + minutes;
            } else {
                if(minutes <= 24 * 60) {
                    str = "" + (minutes / 60);
                } else {
                    str = "" + (minutes / (24 * 60));
                }
            }
        }
        return str;
    }

    public static String getIntervalUnit(Context ctx, int minutes) {
        String str;
        if(minutes == 0) {
             str = "";
        } else {
           if (minutes < 60) {
              str = ctx.getString(R.string.abc_interval_minutes);
           } else {
               if(minutes <= 24 * 60) {
                   str = ctx.getString((R.string.abc_interval_hours));
               } else {
                   str = ctx.getString(R.string.abc_interval_days);
               }
           }
        }
        return str;
    }
}
