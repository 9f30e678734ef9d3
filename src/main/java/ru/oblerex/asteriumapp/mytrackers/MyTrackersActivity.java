/*
 * Lists the account's own trackers through MyTrackersAdapter. It reloads them whenever Core
 * reports an object-list update while the screen is in front. onResume registers the receiver and
 * refreshes at once, which catches changes made while paused; onPause unregisters it. A tap passes
 * the row id, which the adapter sets to the object id, on to OblerexHelper.openObjectSettings. The
 * up arrow just finishes the activity.
 */
package ru.oblerex.asteriumapp.mytrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * The account's own trackers. A tap opens the tracker's card.
 */
public class MyTrackersActivity extends BaseActivity {

    private MyTrackersAdapter adapter;
    private TrackersReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trackers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.abc_my_trackers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new MyTrackersAdapter(this);
        ListView listView = (ListView) findViewById(R.id.trackerListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the adapter's row id, which is the object id. The false flag is passed on
                // as given.
                OblerexHelper.openObjectSettings(MyTrackersActivity.this, id, false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new TrackersReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        MyApp.registerLocal(receiver, filter);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    /**
     * Reloads the rows and sets the empty label in one step, so the label always matches the row
     * count.
     */
    private void refresh() {
        adapter.notifyDataSetChanged();
        findViewById(R.id.lbNoTrackers).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TrackersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only the object-list action, so every broadcast means a reload.
            refresh();
        }
    }
}
