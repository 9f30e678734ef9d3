/*
 * Shows a list of time zones and returns the one the user taps. On creation it reads the current
 * zone id from the "timezone" extra and starts the background load. When the list arrives on the
 * UI thread, it finds that id's position, builds the adapter and scrolls to that row. A tap puts
 * the entry under the "tz" extra, sets RESULT_OK and finishes.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.fresh.R;

public class TimezonePickerActivity extends BaseActivity
{
    /**
     * Starts empty and is replaced by the loaded list. The click handler indexes into it by
     * position, which matches the adapter's rows because both use this same list.
     */
    private List<TimeZoneEntry> timezones = new ArrayList<TimeZoneEntry>();
    private String selectedTimezone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timezone_picker);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(tb);

        selectedTimezone = getIntent().getStringExtra("timezone");

        TimezoneLoader.loadTimezonesAsync(this, new TimezoneLoader.TimezoneLoadListener()
        {
            @Override
            public void onFinish(List<TimeZoneEntry> result)
            {
                timezones = result;
                setupList();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void setupList()
    {
        // Stays null when no zone was passed in or when the passed id is not in the loaded list;
        // the list is then left unscrolled.
        Integer selectedItem = null;
        if (selectedTimezone != null)
        {
            int idx = 0;
            // Example: with entries Europe/London and Europe/Paris and the extra Europe/Paris, the
            // loop stops at idx 1, which becomes the selected and scrolled-to row.
            for (TimeZoneEntry tz : timezones)
            {
                if (selectedTimezone.equals(tz.id))
                {
                    selectedItem = idx;
                    break;
                }
                idx++;
            }
        }

        final ListView listview = (ListView) findViewById(R.id.listView);
        final TimezoneAdapter adapter = new TimezoneAdapter(this, timezones, selectedItem);
        listview.setAdapter(adapter);

        if (selectedItem != null)
            listview.setSelection(selectedItem);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TimeZoneEntry tz = timezones.get(position);

                Intent data = new Intent();
                // The whole entry goes into the result intent, so TimeZoneEntry must be one of the
                // types an Intent extra accepts.
                data.putExtra("tz", tz);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

        });
    }

}
