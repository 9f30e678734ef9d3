/*
 * Shows every object in Core's map, sorted by DeviceComparator, with a highlighted background for
 * the selected one. Each row holds the marker, name, speed and time of last update. Selection is
 * kept in selectedOid. A tap sets it, redraws, and passes the id to the host's Listener;
 * setSelectedOid lets the host move the highlight itself. While resumed, a receiver redraws on
 * list, card, position, online, colour and reconnect broadcasts. The adapter reloads from Core on
 * every notifyDataSetChanged, which is the only way new data reaches the rows.
 */
package ru.oblerex.asteriumapp.objectlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.BitmapCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.SpeedInfo;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.ui.DeviceComparator;
import ru.oblerex.asteriumapp.ui.listeners.OnObjectListSelectionListener;
import ru.oblerex.dialog.Utils;

/**
 * Every object of the account, by name: marker, name, speed and last update, the selected one
 * marked. A tap tells the host activity, which must implement Listener, to select the object.
 * The list follows Core's object broadcasts.
 */
public class MainObjectListFragment extends Fragment {

    /**
     * Made together with the fragment and kept when the view is recreated. It starts empty and
     * first fills on the refresh in onResume.
     */
    private final ObjectAdapter adapter = new ObjectAdapter();
    /**
     * Object id of the highlighted row. 0 highlights nothing, unless some object has id 0.
     */
    private long selectedOid = 0;
    /**
     * Set in onAttach only if the host implements Listener, and cleared on detach. Taps still move
     * the highlight while it is null.
     */
    private Listener listener;
    private ObjectListReceiver receiver;

    public interface Listener extends OnObjectListSelectionListener {
    }

    /**
     * The arguments are kept in the fragment's arguments as given; the map opens the list with
     * 0, false and 0, and the list shows every object.
     */
    public static MainObjectListFragment newInstance(int filter, boolean multiSelect, long hubId) {
        MainObjectListFragment fragment = new MainObjectListFragment();
        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putBoolean("multiSelect", multiSelect);
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be called before the view exists, because the adapter reload does not touch the view.
     */
    public void setSelectedOid(long selectedOid) {
        this.selectedOid = selectedOid;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_object_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.mainObjectListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // The row id is the object id.
                selectedOid = id;
                // The highlight is redrawn here at once, without waiting for the host to call
                // setSelectedOid.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onObjectSelected(id);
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
        receiver = new ObjectListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Core.OBJECT_CARD_UPDATED");
        filter.addAction("Oblerex.Core.NEW_OBJECT_POSITION");
        filter.addAction("Oblerex.Core.NEW_OBJECT_ONLINE_STATE");
        filter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocal(receiver, filter);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
        // Drops the reference to the unregistered receiver; the next onResume makes a new one.
        receiver = null;
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        // refresh runs from onResume and from broadcasts. This check skips the label when no view
        // exists.
        if (getView() != null) {
            getView().findViewById(R.id.lbNoMainObjects).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private class ObjectListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action leads to the same full reload, and no extras are read.
            refresh();
        }
    }

    private class ObjectAdapter extends BaseAdapter {
        private List<Device> items = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            // Copies the map's values before sorting, so Core's map is untouched and the row order
            // holds until the next reload.
            List<Device> data = new ArrayList<>(Core.getInstance().getObjects().values());
            Collections.sort(data, new DeviceComparator());
            items = data;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // The list view asks only for positions below getCount, so there is no range check.
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).deviceId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Inflated against the parent but not attached, so the row's layout params apply.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_object_list_item, viewGroup, false);
            }
            Device device = items.get(i);
            Context context = viewGroup.getContext();
            ((TextView) view.findViewById(R.id.lbMainObjectName)).setText(device.getName());

            // OblerexHelper supplies both the text and the highlighted flag, and the flag picks
            // between the two text colours below.
            SpeedInfo speedInfo = OblerexHelper.formatSpeedOrStationary(context, device);
            TextView lbSpeed = (TextView) view.findViewById(R.id.lbMainObjectSpeed);
            lbSpeed.setText(speedInfo.text);
            lbSpeed.setTextColor(context.getResources().getColor(speedInfo.highlighted
                    ? R.color.abc_list_text_light_color
                    : R.color.abc_text_highlight));

            ((TextView) view.findViewById(R.id.lbMainObjectTs)).setText(MapsActivity.dateTimeFormat.format(device.updateTime));

            ImageView ivMarker = (ImageView) view.findViewById(R.id.mainObjectMarker);
            // The marker comes from BitmapCache, keyed by the object's current icon and its hue.
            ivMarker.setImageBitmap(BitmapCache.getInstance().getBitmap(context, device.getCurrentIcon(), device.hue));
            // Offline objects are dimmed, as on the map.
            Utils.setViewAlpha(ivMarker, device.online ? 1.0f : 0.4f);

            // The background is set on every bind, 0 included, so a recycled row never keeps
            // another object's highlight.
            view.setBackgroundColor(device.deviceId == selectedOid ? 0x3390CAF9 : 0);
            return view;
        }
    }
}
