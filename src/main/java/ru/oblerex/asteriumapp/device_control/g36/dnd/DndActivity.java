/*
 * Lists a device's do-not-disturb periods, parsed from the JSON array in the device's "dndMode"
 * attribute, and opens the editor either for a new period or for a tapped one. refreshList
 * rebuilds the adapter from the device data on create and again on every resume, so changes saved
 * in the editor appear when the user comes back. The editor gets the current list together with a
 * position, where -1 asks for a new period.
 */
package ru.oblerex.asteriumapp.device_control.g36.dnd;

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
import org.json.JSONObject;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.DndModeInfo;
import ru.oblerex.asteriumapp.fresh.R;

public class DndActivity extends BaseActivity {

    /**
     * Device id from the "oid" extra, 0 when the extra is absent; it is used to look up the device
     * on each refresh and is passed on to the editor.
     */
    private long objectId;

    /**
     * Replaced by each refreshList call. Both click handlers read it, so the editor always gets
     * the list that is on screen.
     */
    private DndAlarmAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dnd_mode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        objectId = getIntent().getLongExtra("oid", 0);

        final FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.btnAddAlarmClock);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position -1 tells the editor to create a new period rather than edit an existing
                // one.
                OblerexHelper.openDndEdit(DndActivity.this, objectId, adapter.getAlarms(), -1);
            }
        });

        // Must run before any click can reach the handlers, because they dereference adapter.
        refreshList();

        ListView listView = (ListView) findViewById(R.id.listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                OblerexHelper.openDndEdit(DndActivity.this, objectId, adapter.getAlarms(), position);
            }
        });

        // Lets the add button react to scrolling of the list.
        fabAdd.attachToListView(listView);
    }

    private void refreshList() {
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new DndAlarmAdapter(this,
                loadAlarms(objectId));
        listView.setAdapter(adapter);
        // Add button is visible only while fewer than four periods exist: 3 shown keeps it, 4
        // hides it.
        findViewById(R.id.btnAddAlarmClock).setVisibility(adapter.getCount() < 4 ? View.VISIBLE : View.GONE);
        // The empty-state pane appears only when no period was parsed.
        findViewById(R.id.paneNoAlarms).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private String getDndModeJson() {
        Device device = Core.getInstance().getObject(objectId);
        // Null when the device is unknown, which loadAlarms treats as having no periods.
        return ((device != null) ? device.attributes.getString("dndMode") : null);
    }

    /**
     * Each array element becomes one DndModeInfo through fromJson. On a JSONException the loop
     * stops and the periods parsed before the bad element are returned.
     */
    private List<DndModeInfo> loadAlarms(long objectId) {
        List<DndModeInfo> res = new ArrayList<>();
        String dndJson = getDndModeJson();
        if (dndJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(dndJson);
                for (int i = 0, l = jsonArray.length(); i < l; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    DndModeInfo dndMode = DndModeInfo.fromJson(json);
                    res.add(dndMode);
                }
            } catch (JSONException e) {

            }
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads after the user returns from the editor, whose saves change the device's stored
        // data.
        refreshList();
    }
}
