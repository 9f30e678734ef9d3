/*
 * Formats dates with the device's short date pattern, leaving out the time of day.
 */
package ru.oblerex.asteriumapp.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Date formatting in the user's locale.
 */
public class DateUtils2 {

    /**
     * The date alone, in the short form the device settings choose.
     */
    public static String formatDate(Context context, Date date) {
        // Builds a new formatter on every call.
        return DateFormat.getDateFormat(context).format(date);
    }
}
