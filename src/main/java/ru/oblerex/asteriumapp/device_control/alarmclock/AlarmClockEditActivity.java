/*
 * Edits one alarm taken from the list in the launching intent, or builds a new one when the index
 * is negative, and sends the whole updated list through Core.setAlarmClocks. The time and weekday
 * pickers write straight into the alarm object and refresh their labels, while the name and
 * enabled switch are read from the views only at save time. Saving shows a progress dialog that
 * stays up until a local broadcast reports the result: success finishes the activity, failure
 * shows an alert. The receiver is registered in onResume and unregistered in onPause, so results
 * that arrive while the activity is paused are not handled.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.AlarmClockInfo;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.dialogs.DatePickerDialog;

public class AlarmClockEditActivity extends BaseActivity
{
    /**
     * Position of the edited alarm in alarms; a negative value means a new alarm that is not in
     * the list yet.
     */
    private int alarmIndex = 0;
    private List<AlarmClockInfo> alarms;
    private AlarmClockInfo alarm;
    /**
     * Device id from the "oid" extra, defaulting to 0; it is passed unchanged to Core when saving.
     */
    private long objectId;
    /**
     * Non-null only while a save is pending; the JSON failure path and both receiver branches
     * dismiss it and clear it.
     */
    private AlertDialog progressDialog = null;
    private AlarmResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_clock_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        objectId = getIntent().getLongExtra("oid", 0);
        alarmIndex = getIntent().getIntExtra("index", 0);
        alarms = ((AlarmClockList) getIntent().getSerializableExtra("alarmList")).getAlarms();
        // A negative index means a new alarm is being created
        if (alarmIndex < 0)
        {
            alarm = new AlarmClockInfo();
        }
        else
        {
            // Edits below go into this same object inside alarms, which saveOrDelete later copies
            // into a new list.
            alarm = alarms.get(alarmIndex);
        }

        ((SwitchCompat) findViewById(R.id.swAlarmEnabled)).setChecked(alarm.enabled);
        findViewById(R.id.lbAlarmTime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the hour and minute come from the alarm; the rest of the date stays at the
                // current moment, because the listener reads back just those two fields.
                Calendar cal = Calendar.getInstance();

                cal.set(Calendar.HOUR_OF_DAY, alarm.hours);
                cal.set(Calendar.MINUTE, alarm.minutes);

                OblerexHelper.showTimePicker(AlarmClockEditActivity.this, cal.getTime(), new DatePickerDialog.DatePickerListener()
                {
                    @Override
                    public void onDateSelected(Date date)
                    {
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        alarm.hours = c.get(Calendar.HOUR_OF_DAY);
                        alarm.minutes = c.get(Calendar.MINUTE);
                        updateTimeLabel();
                    }
                });
            }
        });
        findViewById(R.id.btnDayOfWeek).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDayPicker();
            }
        });
        ((EditText) findViewById(R.id.teAlarmName)).setText(alarm.name);
        // Labels are filled from the alarm's stored values before any edits are made.
        updateDaysLabel();
        updateTimeLabel();

        findViewById(R.id.btnSaveAlarm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveOrDelete(false);
            }
        });
        // Delete is offered only for existing alarms, because deleting removes the entry at
        // alarmIndex.
        findViewById(R.id.btnDeleteAlarm).setVisibility(alarmIndex < 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnDeleteAlarm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the confirming button reaches saveOrDelete(true); the negative choice just
                // closes the dialog.
                Utils.showConfirmDialogWithNegative(AlarmClockEditActivity.this, getString(R.string.abc_dialog_title_confirmation),
                        getString(R.string.abc_are_you_sure_to_delete_alarm_clock, alarm.name), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveOrDelete(true);
                    }
                });
            }
        });
    }

    /**
     * Builds a new list from alarms, applies the change, and submits it. The outcome arrives later
     * through AlarmResultReceiver, not as a return value; only a JSONException thrown during
     * submission is handled here.
     */
    private void saveOrDelete(boolean delete)
    {
        List<AlarmClockInfo> alarmsList = new ArrayList<>();

        alarmsList.addAll(alarms);
        if (delete)
        {
            // remove(int) removes by position; this runs only with alarmIndex >= 0, since the
            // delete button is hidden otherwise.
            alarmsList.remove(alarmIndex);
        }
        else
        {
            alarm.name = ((EditText) findViewById(R.id.teAlarmName)).getText().toString();
            // A blank name falls back to the generic alarm title string.
            if (alarm.name.isEmpty())
            {
                alarm.name = getString(R.string.abc_title_alarm_clock);
            }
            alarm.enabled = ((SwitchCompat) findViewById(R.id.swAlarmEnabled)).isChecked();
            // An empty list or a negative index appends the alarm; otherwise the slot at
            // alarmIndex gets the same object, whose fields were already updated.
            if (alarms.isEmpty() || alarmIndex < 0)
            {
                alarmsList.add(alarm);
            }
            else
            {
                alarmsList.set(alarmIndex, alarm);
            }
        }
        // Shown before the call so that it covers the wait for the broadcast reply.
        progressDialog = OblerexHelper.createProgressDialog(this, getString(R.string.abc_saving), null, false, false);
        progressDialog.show();
        try
        {
            Core.getInstance().setAlarmClocks(objectId, alarmsList);
        }
        catch (JSONException e)
        {
            // A JSON failure means no reply broadcast will follow, so the dialog is closed here
            // and the error is shown directly.
            e.printStackTrace();
            progressDialog.dismiss();
            progressDialog = null;
            Utils.showAlert(this, getString(R.string.abc_error), getString(R.string.abc_saving_failed_try_later));
        }
    }

    private void updateTimeLabel()
    {
        ((TextView) findViewById(R.id.lbAlarmTime)).setText(Utils.formatTime(alarm.hours, alarm.minutes));
    }

    private void updateDaysLabel()
    {
        ((TextView) findViewById(R.id.lbWeekdays)).setText(alarm.describeRepeat(this));
    }

    private void showDayPicker()
    {
        // Works on a copy of the seven repeat flags, so Cancel leaves alarm.repeat untouched and
        // OK swaps in the copy. alarm.repeat must hold at least seven entries for the arraycopy.
        final boolean[] days = new boolean[7];

        System.arraycopy(alarm.repeat, 0, days, 0, 7);
        AlertDialog.Builder builder = Utils.createAlertBuilder(this, getString(R.string.abc_alarm_pick_days), null);
        builder.setIcon(0);
        // which is the row index in abc_day_of_week, so that array must list seven days in the
        // same order as repeat.
        builder.setMultiChoiceItems(R.array.abc_day_of_week, days, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                days[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alarm.repeat = days;
                updateDaysLabel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onResume()
    {
        // A new receiver is created on each resume, so onPause always unregisters the instance
        // that was registered last.
        resultReceiver = new AlarmResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.ALARM_CLOCK_OK");
        filter.addAction("Oblerex.Core.ALARM_CLOCK_FAILED");
        MyApp.registerLocal(resultReceiver, filter);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        MyApp.unregisterLocal(resultReceiver);
        super.onPause();
    }

    private class AlarmResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // These action strings must match the ones added to the filter in onResume.
            switch (intent.getAction())
            {
                case "Oblerex.Core.ALARM_CLOCK_OK":
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Finishing returns to the list screen, which reloads the alarms in its
                    // onResume.
                    finish();
                    break;
                case "Oblerex.Core.ALARM_CLOCK_FAILED":
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The editor stays open after a failure, so the user can press save again.
                    Utils.showAlert(AlarmClockEditActivity.this, getString(R.string.abc_error),
                            getString(R.string.abc_saving_failed_try_later));
                    break;
            }
        }
    }
}
