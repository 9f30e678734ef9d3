/*
 * Lists the geozones Core holds, sorted by name. The list reloads on every resume and on each
 * GEOZONE_LIST_UPDATED broadcast received while resumed. The adapter pulls a fresh sorted copy
 * from Core whenever it is notified, so refresh only needs to notify it and update the empty
 * label. Tapping a row moves the map camera to the zone when it can and then tells the Listener.
 * The show switch stores its state in AppPrefs before telling the Listener.
 */
package ru.oblerex.asteriumapp.geozone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.AppPrefs;

/**
 * The account's geozones from Core, by name, with a switch that shows or hides them all on the
 * map. Picking, editing and adding go to the host activity, which must implement Listener.
 */
public class GeozoneListFragment extends Fragment {

    /**
     * A field, so it outlives the view and is reused each time the list is rebuilt; it holds
     * nothing until the first refresh.
     */
    private final GeozoneAdapter adapter = new GeozoneAdapter();
    /**
     * Null when the host does not implement Listener; clicks then only move the camera, if that is
     * possible.
     */
    private Listener listener;
    private GeozoneListReceiver receiver;

    public interface Listener {
        void onGeozoneClick(long geozoneId);

        void onGeozoneEditClick(long geozoneId);

        void onGeozoneAddClick();

        void onGeozonesVisibilityChanged(boolean checked);
    }

    public static GeozoneListFragment newInstance() {
        return new GeozoneListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geozone_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.geozoneListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // The position indexes the adapter's sorted copy, which matches what the list
                // shows.
                CachedObject geozone = (CachedObject) adapter.getItem(position);
                // Only zones with a centre move the camera, and only inside the map screen with a
                // map present; a zone drawn by its outline passes a radius of 0.
                if (geozone.getCenter() != null && getActivity() instanceof MapsActivity && MapsActivity.getMap() != null) {
                    ((MapsActivity) getActivity()).moveToRegion(geozone.getCenter().lat, geozone.getCenter().lng, geozone.getRadius());
                }
                if (listener != null) {
                    // This id is the geozone's id, because getItemId returns it.
                    listener.onGeozoneClick(id);
                }
            }
        });

        SwitchCompat swShow = (SwitchCompat) view.findViewById(R.id.swShowGeozones);
        // Set before the change listener is added, so showing the stored value neither writes it
        // back nor calls the Listener.
        swShow.setChecked(AppPrefs.getInstance().isAlwaysShowGeozones());
        swShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Stored before the Listener is told, so a host that reads AppPrefs sees the new
                // value.
                AppPrefs.getInstance().setAlwaysShowGeozones(checked);
                if (listener != null) {
                    listener.onGeozonesVisibilityChanged(checked);
                }
            }
        });

        view.findViewById(R.id.btnAddGeozone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGeozoneAddClick();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new GeozoneListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.GEOZONE_LIST_UPDATED");
        MyApp.registerLocal(receiver, filter);
        // Reloads on resume, because updates broadcast while the fragment was paused were not
        // received.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
        receiver = null;
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        // The empty label is shown exactly when the adapter has no geozones.
        if (getView() != null) {
            getView().findViewById(R.id.lbNoGeozones).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private class GeozoneListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    private class GeozoneAdapter extends BaseAdapter {
        private List<CachedObject> items = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            // Re-reads and sorts Core's geozones on every notify, so each notify shows Core's
            // current list.
            List<CachedObject> data = new ArrayList<>(Core.getInstance().getGeozones().values());
            Collections.sort(data, new Comparator<CachedObject>() {
                @Override
                public int compare(CachedObject left, CachedObject right) {
                    // A null name sorts as empty, so it comes first; case is ignored, e.g. "alpha"
                    // comes before "Beta".
                    String leftName = left.getName() == null ? "" : left.getName();
                    String rightName = right.getName() == null ? "" : right.getName();
                    return leftName.compareToIgnoreCase(rightName);
                }
            });
            items = data;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are recycled, so every view below is set on each call; a reused row would
                // otherwise still show the previous geozone.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.geozone_list_item, viewGroup, false);
            }
            final CachedObject geozone = items.get(i);
            ((TextView) view.findViewById(R.id.lbGeozoneName)).setText(geozone.getName());
            String details = getString(R.string.abc_geozone_objects, geozone.getObjectIds().size());
            // Circle zones show their radius first: a 200 metre zone with three objects shows the
            // radius text, a comma, then the object count.
            if (geozone instanceof CircleGeozone) {
                details = getString(R.string.abc_geozone_radius, (int) Math.round(geozone.getRadius())) + ", " + details;
            }
            ((TextView) view.findViewById(R.id.lbGeozoneDetails)).setText(details);
            // Only circle geozones have an editor.
            View btnEdit = view.findViewById(R.id.btnEditGeozone);
            btnEdit.setVisibility(geozone instanceof CircleGeozone ? View.VISIBLE : View.GONE);
            // The click listener is replaced on every bind, so a recycled row edits the geozone it
            // now shows.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGeozoneEditClick(geozone.getId());
                    }
                }
            });
            return view;
        }
    }
}
