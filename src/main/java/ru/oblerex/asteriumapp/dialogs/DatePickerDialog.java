/*
 * Shows the platform date picker, seeded from the public date field, and on confirmation writes
 * the merged day back into date before calling listener. Both fields are plain public fields that
 * the caller sets before showing the dialog; neither is placed in the fragment's arguments.
 */
package ru.oblerex.asteriumapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day, starting from date (today when null). The time of day of date is kept in the
 * result; the chosen date goes to listener.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface DatePickerListener {
        void onDateSelected(Date date);
    }

    public Date date;
    public DatePickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        return new android.app.DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        // Only year, month and day are replaced, so the hours and minutes of the old date survive;
        // with no date, the current time of day is used.
        c.set(year, month, dayOfMonth);
        // date is updated before the listener runs, so reopening this same dialog starts from the
        // day just chosen.
        date = c.getTime();
        if (listener != null) {
            listener.onDateSelected(date);
        }
    }
}
