/*
 * Base class of park and move actions, holding their fixed start and stop times. It supplies the
 * formatters and the JSON snippet builder that subclasses and the history list use for marker info
 * windows and list rows. Unit labels come from the app's string resources through MyApp's context.
 */
package ru.oblerex.asteriumapp.track;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * One step of a track day: a park or a move.
 */
public abstract class TrackAction {

    public final Date startTime;
    public final Date stopTime;

    protected TrackAction(Date startTime, Date stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    /**
     * Local date and time, e.g. "21.03.2017 14:05".
     */
    protected static String formatTime(Date date) {
        // A new formatter is made on each call, since SimpleDateFormat instances are not
        // thread-safe. The time is shown in the device's time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Seconds as "1 h 05 min" or "7 min".
     */
    public static String formatDuration(long seconds) {
        Context context = MyApp.getAppContext();
        // Seconds are cut down to whole minutes. 3900 s is 65 min, shown as 1 hour and a two-digit
        // 05; 59 s shows as 0 min.
        long minutes = seconds / 60;
        if (minutes >= 60) {
            return String.format(Locale.getDefault(), "%d %s %02d %s", minutes / 60, context.getString(R.string.abc_hours_short),
                    minutes % 60, context.getString(R.string.abc_minutes_short));
        }
        return String.format(Locale.getDefault(), "%d %s", minutes, context.getString(R.string.abc_minutes_short));
    }

    /**
     * Metres as "850 m" or "12.3 km".
     */
    public static String formatDistance(long meters) {
        Context context = MyApp.getAppContext();
        // Below 1000, whole metres are shown. From 1000 on, kilometres with one decimal: 12345 m
        // gives 12.3, and 1000 m gives 1.0, using the device locale's decimal sign.
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%d %s", meters, context.getString(R.string.abc_meters_short));
        }
        return String.format(Locale.getDefault(), "%.1f %s", meters / 1000.0, context.getString(R.string.abc_km_short));
    }

    /**
     * Average speed over a distance in metres and a time in seconds, e.g. "42 km/h".
     */
    protected static String formatAverageSpeed(long meters, long seconds) {
        // Metres per second times 3.6 gives km/h, so 21000 m over 1800 s gives 42. Zero or
        // negative time gives 0 instead of an infinite value.
        double speed = seconds > 0 ? meters * 3.6 / seconds : 0;
        return String.format(Locale.getDefault(), "%.0f %s", speed, MyApp.getAppContext().getString(R.string.abc_kmh));
    }

    protected static String formatCoordinates(GeoPoint point) {
        // Locale.US keeps a dot as the decimal sign, so the comma between the two numbers can
        // never be mistaken for one.
        return String.format(Locale.US, "%.6f, %.6f", point.lat, point.lng);
    }

    /**
     * The snippet of a track marker: the fields of its info window, which
     * MarkerInfoWindowAdapter picks by "type".
     */
    protected static String toSnippet(String... keysAndValues) {
        JSONObject snippet = new JSONObject();
        try {
            // Reads the arguments as key, value pairs. A trailing unpaired key is dropped, and a
            // repeated key keeps its last value.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                snippet.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return snippet.toString();
    }
}
