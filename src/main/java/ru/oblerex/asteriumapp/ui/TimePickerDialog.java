/*
 * Wraps the platform time picker in a support DialogFragment. The caller sets date and listener
 * before showing it, and the picker opens at that time. The chosen hour and minute are merged back
 * into date and reported through the date picker's listener interface.
 */
package ru.oblerex.asteriumapp.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import ru.oblerex.asteriumapp.dialogs.DatePickerDialog;

/**
 * Picks a time of day, starting from date (now when null). The day of date is kept, the seconds
 * are cleared; the result goes to listener.
 */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener
{

    public Date date;
    public DatePickerDialog.DatePickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Starts at the current time when no date was given. Only hour and minute reach the
        // picker, shown in 12- or 24-hour style per the device setting.
        Calendar c = Calendar.getInstance();
        if (date != null)
        {
            c.setTime(date);
        }
        return new android.app.TimePickerDialog(getActivity(), this,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        Calendar c = Calendar.getInstance();
        if (date != null)
        {
            c.setTime(date);
        }
        // Only hour and minute change; the day comes from date, or from today when date is null.
        // E.g. a date at 14:37:21 and a pick of 9:05 give 09:05:00.000 on that same day.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        date = c.getTime();
        // date is updated even when no listener is set, so a later show starts from the chosen
        // time.
        if (listener != null)
        {
            listener.onDateSelected(date);
        }
    }
}
