/*
 * Edits, adds or deletes one do-not-disturb period of a device and sends the whole resulting list
 * to Core. The intent supplies the device id, the full current list and an index, where a negative
 * index means a new period. The time labels open a time picker that writes the chosen hour and
 * minute into editedAlarm. Saving builds a fresh list and calls Core.setDndModes. The result comes
 * back later as a local broadcast caught by DndModeReceiver, which is registered only between
 * onResume and onPause; it closes the activity on success and shows an error on failure.
 */
package ru.oblerex.asteriumapp.device_control.g36.dnd;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DndModeInfo;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.dialogs.DatePickerDialog;

public class DndModeEditActivity extends BaseActivity {

    /**
     * Either a new DndModeInfo or the element at index in alarms; the time pickers change it in
     * place.
     */
    private DndModeInfo editedAlarm;

    private long objectId;
    /**
     * A negative value selects add mode; 0 is the default when the extra is absent.
     */
    private int index = 0;

    /**
     * The list as shown in DndActivity. saveAlarms copies it before changing anything, so this
     * list keeps the received entries.
     */
    private List<DndModeInfo> alarms;

    /**
     * Non-null only while a save is pending; the success path and both failure paths dismiss it
     * and clear it.
     */
    private AlertDialog progressDialog = null;

    private DndModeReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dnd_mode_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        objectId = getIntent().getLongExtra("oid", 0);
        index = getIntent().getIntExtra("index", 0);

        // Expects the "dndList" extra to be a DndAlarmList.
        alarms = ((DndAlarmList)getIntent().getSerializableExtra("dndList")).getAlarms();

        if (index < 0)
            editedAlarm = new DndModeInfo();
        else
            editedAlarm = alarms.get(index);

        findViewById(R.id.lbBeginTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today's date with hour and minute replaced gives the picker its starting time;
                // only hour and minute are read back.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, editedAlarm.beginHour);
                c.set(Calendar.MINUTE, editedAlarm.beginMinute);

                OblerexHelper.showTimePicker(DndModeEditActivity.this, c.getTime(), new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDateSelected(Date dateTime) {
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(dateTime);

                        // HOUR_OF_DAY is 0..23, so a pick of 21:30 stores beginHour 21 and
                        // beginMinute 30.
                        editedAlarm.beginHour = ca.get(Calendar.HOUR_OF_DAY);
                        editedAlarm.beginMinute = ca.get(Calendar.MINUTE);

                        updateTimeLabels();
                    }
                });
            }
        });

        findViewById(R.id.lbEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, editedAlarm.endHour);
                c.set(Calendar.MINUTE, editedAlarm.endMinute);

                OblerexHelper.showTimePicker(DndModeEditActivity.this, c.getTime(), new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDateSelected(Date dateTime) {
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(dateTime);

                        editedAlarm.endHour = ca.get(Calendar.HOUR_OF_DAY);
                        editedAlarm.endMinute = ca.get(Calendar.MINUTE);

                        updateTimeLabels();
                    }
                });
            }
        });

        // Fills the labels once from the initial values, before any picker has been used.
        updateTimeLabels();

        findViewById(R.id.btnSaveAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAlarms(false);
            }
        });

        View deleteButton = findViewById(R.id.btnDeleteAlarm);
        // A new period has nothing to delete, so the button is hidden in add mode.
        deleteButton.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown inside the confirmation message in the same "begin - end" form the list
                // uses.
                String time = Utils.formatTime(editedAlarm.beginHour, editedAlarm.beginMinute) + " - " + Utils.formatTime(editedAlarm.endHour, editedAlarm.endMinute);
                Utils.showConfirmDialogWithNegative(DndModeEditActivity.this,
                        getString(R.string.abc_dialog_title_confirmation),
                        getString(R.string.abc_are_you_sure_disable_dnd, time),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletion goes through the same save path, with delete set to
                                // true.
                                saveAlarms(true);
                            }
                        }
                );
            }
        });
    }

    /**
     * Builds the list to send. Delete removes the element at index; a new period (index < 0) or an
     * empty list appends editedAlarm; otherwise the element at index is replaced. Example: with
     * two periods and index 1, delete sends one period and save sends two with the second
     * replaced; index -1 sends three. The progress dialog stays open until DndModeReceiver gets a
     * result, but a JSONException thrown here closes it at once and shows the error.
     */
    private void saveAlarms(boolean delete) {
        // create a new list for modifications
        List<DndModeInfo> dndModes = new ArrayList<>();
        dndModes.addAll(alarms);
        if (delete)
            dndModes.remove(index);
        else if (alarms.isEmpty() || index < 0)
            dndModes.add(editedAlarm);
        else
            dndModes.set(index, editedAlarm);

        progressDialog = OblerexHelper.createProgressDialog(this, getString(R.string.abc_saving), null, false, false);
        progressDialog.show();

        try {
            Core.getInstance().setDndModes(objectId, dndModes);
        } catch (JSONException e) {
            e.printStackTrace();

            progressDialog.dismiss();
            progressDialog = null;

            Utils.showAlert(this, getString(R.string.abc_error), getString(R.string.abc_saving_failed_try_later));
        }
    }

    private void updateTimeLabels() {
        ((TextView)findViewById(R.id.lbBeginTime)).setText(Utils.formatTime(editedAlarm.beginHour, editedAlarm.beginMinute));
        ((TextView)findViewById(R.id.lbEndTime)).setText(Utils.formatTime(editedAlarm.endHour, editedAlarm.endMinute));
    }

    private class DndModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the two actions added to the filter in onResume reach this switch.
            switch (intent.getAction()) {
                case "Oblerex.Core.DND_MODE_OK":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Success closes the editor, and DndActivity reloads the list in its onResume.
                    finish();
                    break;

                case "Oblerex.Core.DND_MODE_FAILED":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Failure keeps the editor open with the edits still in place, so the user can
                    // try again.
                    Utils.showAlert(DndModeEditActivity.this,
                            getString(R.string.abc_error),
                            getString(R.string.abc_saving_failed_try_later));
                    break;
            }
        }
    }


    @Override
    protected void onResume() {
        // A new receiver is created on each resume, and onPause unregisters that same instance, so
        // each registration is paired with one unregistration.
        receiver = new DndModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.DND_MODE_OK");
        filter.addAction("Oblerex.Core.DND_MODE_FAILED");

        MyApp.registerLocal(receiver, filter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        MyApp.unregisterLocal(receiver);

        super.onPause();
    }
}
