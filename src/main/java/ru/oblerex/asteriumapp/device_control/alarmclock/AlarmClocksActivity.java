/*
 * Lists the alarms stored on one device and opens the editor, either for a tapped row or, through
 * the add button, for a new alarm with index -1. Alarms are parsed from the device's "alarmClock"
 * attribute, a JSON array, and every refresh builds a new adapter. Refresh runs in onCreate and
 * again in each onResume, so changes saved in the editor appear when the user comes back.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.core.AlarmClockInfo;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;

public class AlarmClocksActivity extends BaseActivity
{
    private long objectId;
    private AlarmClockAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_clocks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        objectId = getIntent().getLongExtra("oid", 0);

        FloatingActionButton btnAdd = (FloatingActionButton) findViewById(R.id.btnAddAlarmClock);
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // -1 tells the editor to create a new alarm; the full current list is passed
                // because saving submits the whole list.
                OblerexHelper.openAlarmEdit(AlarmClocksActivity.this, objectId, adapter.getAlarms(), -1);
            }
        });

        // Must run before any click, since both listeners read adapter.
        refreshAlarms();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                OblerexHelper.openAlarmEdit(AlarmClocksActivity.this, objectId, adapter.getAlarms(), position);
            }
        });
        btnAdd.attachToListView(listView);
    }

    private void refreshAlarms()
    {
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new AlarmClockAdapter(this, loadAlarms(objectId));
        listView.setAdapter(adapter);
        // The add button is hidden once three alarms exist
        findViewById(R.id.btnAddAlarmClock).setVisibility(adapter.getCount() < 3 ? View.VISIBLE : View.GONE);
        // The empty-state pane is shown only when no alarms were loaded.
        findViewById(R.id.paneNoAlarms).setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
    }

    private String getAlarmsJson()
    {
        Device device = Core.getInstance().getObject(objectId);
        // Null when Core does not know the device; loadAlarms then returns an empty list.
        return device == null ? null : device.attributes.getString("alarmClock");
    }

    private List<AlarmClockInfo> loadAlarms(long objectId)
    {
        List<AlarmClockInfo> alarms = new ArrayList<>();

        String json = getAlarmsJson();
        if (json != null)
        {
            try
            {
                // If the text is not a JSON array, or an element fails to parse, the exception
                // ends the loop silently and the alarms read before that point are returned.
                JSONArray ja = new JSONArray(json);

                for (int i = 0; i < ja.length(); i++)
                {
                    alarms.add(AlarmClockInfo.fromJson(ja.getJSONObject(i)));
                }
            }
            catch (JSONException e)
            {
            }
        }
        return alarms;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshAlarms();
    }
}
