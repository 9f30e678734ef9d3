/*
 * Fragment that shows the object list with per-object switches plus Select all and Clear selection
 * buttons, and forwards every selection change to a host activity that implements
 * SelectionListener. The initial selection arrives as a Serializable set in the arguments and goes
 * to the adapter, which edits it in place. Select all and Clear selection instead build a new
 * adapter around a fresh set and swap it into the ListView. While resumed, it listens to the app's
 * local broadcasts and refreshes the list when Core reports the object list updated.
 */
package ru.oblerex.asteriumapp.geozone.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class ObjectListFragment extends Fragment implements ObjectListAdapter.SelectionListener {

    /**
     * Placeholder with a null context, so it shows no rows; onCreate replaces it.
     */
    private ObjectListAdapter adapter = new ObjectListAdapter(null, null, new HashSet<Long>());
    private ObjectListFragment.ObjectListReceiver receiver;
    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach; every
     * forward checks it for null.
     */
    private ObjectListAdapter.SelectionListener listener;

    /**
     * The set is cast to Serializable, so it must implement it (HashSet does); it should be
     * mutable because the adapter adds and removes ids.
     */
    public static ObjectListFragment newInstance(int filter, Set<Long> objectIds) {
        ObjectListFragment fragment = new ObjectListFragment();

        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putSerializable("objects", (Serializable) objectIds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSelectionChanged(long deviceId, boolean selected) {
        if (listener != null) {
            listener.onSelectionChanged(deviceId, selected);
        }
    }

    @Override
    public void selectAll() {
        ListView listView = (ListView) getView().findViewById(R.id.objectListView);
        Set<Long> allIds = new HashSet<>();
        allIds.addAll(Core.getInstance().getObjects().keySet());
        // From here on, switch changes go into allIds; the set passed to newInstance is no longer
        // updated.
        adapter = new ObjectListAdapter(getContext(), this, allIds);
        listView.setAdapter(adapter);

        if (listener != null) {
            listener.selectAll();
        }
    }

    @Override
    public void clearSelection() {
        ListView listView = (ListView) getView().findViewById(R.id.objectListView);
        adapter = new ObjectListAdapter(getContext(), this, new HashSet<Long>());
        listView.setAdapter(adapter);

        if (listener != null) {
            listener.clearSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The filter argument is read but not applied
        args.getInt("filter", 0);

        // Unchecked cast: the arguments carry whatever set was passed to newInstance.
        Set<Long> selection = (Set<Long>) args.getSerializable("objects");

        // onCreate runs after onAttach, so getContext() is non-null and the adapter loads Core's
        // objects at once.
        adapter = new ObjectListAdapter(getContext(), this, selection);

        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geozone_object_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.objectListView);
        listView.setAdapter(adapter);

        Button btnClearSelection = (Button) view.findViewById(R.id.btnClearSelection);
        btnClearSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
            }
        });

        Button btnSelectAll = (Button) view.findViewById(R.id.btnSelectAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });

        updateEmptyState();

        return view;
    }

    /**
     * Shows the no-objects label only when the view exists and the adapter has zero rows.
     */
    private void updateEmptyState() {
        if (getView() != null && adapter != null) {
            getView().findViewById(R.id.lbNoObjects).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ObjectListAdapter.SelectionListener) {
            listener = (ObjectListAdapter.SelectionListener) context;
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

        receiver = new ObjectListFragment.ObjectListReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        intentFilter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocal(receiver, intentFilter);

        updateEmptyState();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    private class ObjectListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    if (adapter != null) {
                        // Re-reads Core's objects into the current adapter, keeping its selection
                        // set, then updates the empty label.
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                    break;
            }
        }
    }
}
