package ru.oblerex.asteriumapp.core;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Info about alarm clock set in a device.
 */
public class AlarmClockInfo implements Serializable {

    /**
     * Alarm name, for reference and labeling.
     */
    public String name;

    /**
     * The hours part of time this alarm is set to fire.
     */
    public int hours = 7;

    /**
     * The minutes part of alarm firing time.
     */
    public int minutes = 0;

    /**
     * The days this alarm is repeated on. The first element is Monday, second is Tuesday etc.
     */
    public boolean repeat[] = new boolean[7];

    /**
     * Whether the alarm is set or not.
     */
    public boolean enabled = true;


    /**
     * The masks use the same Monday-first order as repeat and are compared against it in
     * describeRepeat.
     */
    private static final boolean weekdaysMask[] = new boolean[]{true, true, true, true, true, false, false};
    private static final boolean weekendMask[] = new boolean[]{false, false, false, false, false, true, true};
    private static final boolean everydayMask[] = new boolean[]{true, true, true, true, true, true, true};
    private static final boolean neverMask[] = new boolean[]{false, false, false, false, false, false, false};

    public AlarmClockInfo() {
        super();
        // A new alarm defaults to weekdays at 7:00, enabled.
        System.arraycopy(weekdaysMask, 0, this.repeat, 0, 7);
    }

    /**
     * Returns the description of repetition pattern this alarm has. E.g. "weekdays", or "weekend",
     * or "every day", or "never" or enumeration of days like "Mon, Tue, Fri".
     *
     * @param ctx The Android context.
     * @return Human-friendly repetition information.
     */
    public String describeRepeat(Context ctx) {
        String s;
        if (sameDays(repeat, weekdaysMask)) {
            s = ctx.getString(R.string.abac_alarm_weekdays);
        } else if (sameDays(repeat, weekendMask)) {
            s = ctx.getString(R.string.abc_alarm_weekend);
        } else if (sameDays(repeat, everydayMask)) {
            s = ctx.getString(R.string.abc_alarm_everyday);
        } else if (sameDays(repeat, neverMask)) {
            s = ctx.getString(R.string.abc_alarm_never);
        } else {
            // The day names array must have at least 7 entries in Monday-first order. For example,
            // Mon, Wed and Fri set gives "Mon, Wed, Fri".
            String[] daysOfWeek = ctx.getResources().getStringArray(R.array.abc_day_of_week);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < repeat.length; ++i) {
                if (repeat[i]) {
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append(daysOfWeek[i]);
                }
            }
            s = b.toString();
        }
        return s;
    }

    /**
     * Compares only a.length entries, so b must be at least as long as a. All masks have 7.
     */
    private boolean sameDays(boolean[] a, boolean[] b) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "AlarmClockInfo{" +
                "name='" + name + '\'' +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", repeat=" + Arrays.toString(repeat) +
                ", enabled=" + enabled +
                '}';
    }


    /**
     * A missing key throws JSONException. Hours and minutes are not range-checked.
     */
    public static AlarmClockInfo fromJson(JSONObject o) throws JSONException {
        AlarmClockInfo c = new AlarmClockInfo();
        c.name = o.getString("name");
        c.enabled = o.getBoolean("enabled");
        c.hours = o.getInt("hours");
        c.minutes = o.getInt("minutes");

        JSONArray days = o.getJSONArray("repeat");
        // Entries beyond the seventh are ignored. With fewer entries, the remaining days keep the
        // weekday default; for example, [false, false] gives Wed–Fri.
        for (int i = 0; i < days.length() && i < 7; ++i) {
            c.repeat[i] = days.getBoolean(i);
        }
        return c;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("enabled", enabled);
        o.put("hours", hours);
        o.put("minutes", minutes);

        JSONArray arr = new JSONArray();
        // The array is filled after being put into o. o holds the same array, so the entries
        // appear in the output.
        o.put("repeat", arr);
        for (boolean r : repeat) {
            arr.put(r);
        }
        return o;
    }
}
