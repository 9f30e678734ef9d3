/*
 * Shows the devices of one hub, whose id comes from the arguments set by newInstance. While
 * resumed, it listens for local broadcasts. On resume, and again after each Wire connection
 * broadcast, it shows the loader and asks Core for the hub's objects. An arrival for this hub
 * builds a new adapter from the delivered list and hides the loader. Share and revoke broadcasts
 * add or remove ids in the adapter, and a list-update broadcast refreshes it. Item clicks pass the
 * device id to the host activity, which must implement OnObjectListSelectionListener.
 */
package ru.oblerex.asteriumapp.hubobjects;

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
import android.widget.ListView;

import java.util.ArrayList;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.DeviceList;
import ru.oblerex.asteriumapp.core.IdList;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.ui.listeners.OnObjectListSelectionListener;

public class HubObjectsFragment extends Fragment {
    private static final String ARG_HUB_ID = "hubId";

    private long hubId;
    /**
     * Starts empty and with no context, so share, revoke and update broadcasts that arrive before
     * the first load still have an adapter to act on. It is not set on the list view until objects
     * arrive.
     */
    private HubObjectsAdapter adapter = new HubObjectsAdapter(null, 0, new ArrayList<Device>());

    private HubObjectsReceiver receiver;
    private OnObjectListSelectionListener listener;
    /**
     * Drives the empty-state label, which is shown at zero; it is set on arrival and on
     * list-update broadcasts.
     */
    private long objectCount = 0;

    public static HubObjectsFragment newInstance(long hubId) {
        HubObjectsFragment fragment = new HubObjectsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_HUB_ID, hubId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, hubId stays 0.
        if (getArguments() != null) {
            hubId = getArguments().getLong(ARG_HUB_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_objects_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.hubObjectsListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // id is the adapter's row id, which is the device id.
                listener.onObjectSelected(id);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register for broadcasts
        receiver = new HubObjectsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_OBJECTS_ARRIVED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_SHARED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_REVOKED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocal(receiver, filter);

        // start loading
        updateLoadingState(true);
        // The loader stays visible until an arrival for this hub or a failure broadcast clears it.
        Core.getInstance().requestHubObjects(hubId);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    private void updateLoadingState(boolean loading) {
        // The empty label is refreshed first, then hidden while loading so that only the loader
        // shows.
        updateEmptyState();

        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoObjectsYetShared).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyState() {
        // For example, objectCount 0 shows the label and 3 hides it.
        getView().findViewById(R.id.lbNoObjectsYetShared).setVisibility(
                objectCount > 0 ? View.GONE : View.VISIBLE
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that lacks the interface makes attach fail, with a message naming the
            // context.
            listener = (OnObjectListSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnObjectListSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    private class HubObjectsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if not attached anymore, then nothing to do at all
            if (getView() == null)
                return;

            // Every branch below touches views, hence the getView() check above.
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    if (adapter != null) {
                        // The adapter's override re-reads each device from Core and re-sorts
                        // before the count is read.
                        adapter.notifyDataSetChanged();
                        objectCount = adapter.getCount();
                        updateEmptyState();
                    }
                    break;
                case "Oblerex.Core.HUB_OBJECTS_ARRIVED": {
                    long id = intent.getLongExtra("hubId", 0);
                    // Broadcasts for other hubs are ignored; a missing extra reads as 0.
                    if (id == hubId) {
                        DeviceList list = (DeviceList) intent.getSerializableExtra("list");
                        objectCount = list.getDevices().size();
                        // The adapter is replaced wholesale, so the delivered list supersedes
                        // earlier share or revoke changes.
                        adapter = new HubObjectsAdapter(getActivity(), hubId, list.getDevices());
                        ((ListView) getView().findViewById(R.id.hubObjectsListView)).setAdapter(adapter);
                        updateLoadingState(false);
                    }
                    break;
                }
                case "Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED":
                    // A failure is logged and ends the loading state.
                    System.out.println(">>>>>>> FAILED to get hub objects");
                    // Only the loader is hidden; the empty label keeps the state set from the last
                    // count.
                    updateLoadingState(false);
                    break;
                case "Oblerex.Core.HUB_OBJECTS_SHARED": {
                    long id = intent.getLongExtra("hubId", 0);
                    if (id == hubId) {
                        IdList list = (IdList) intent.getSerializableExtra("list");
                        // Each id is looked up in Core, and then the adapter refreshes and
                        // redraws.
                        adapter.addObjects(list.getIds());
                    }
                    break;
                }
                case "Oblerex.Core.HUB_OBJECTS_REVOKED": {
                    long id = intent.getLongExtra("hubId", 0);
                    if (id == hubId) {
                        IdList list = (IdList) intent.getSerializableExtra("list");
                        adapter.removeObjects(list.getIds());
                    }
                    break;
                }
                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect, the list reloads the same way it does on resume.
                    updateLoadingState(true);
                    Core.getInstance().requestHubObjects(hubId);
                    break;
            }
        }
    }
}
