/*
 * Screen listing own objects with share switches for the one hub named in its arguments. While
 * resumed it listens for local broadcasts, and each kind gets its own response. Object-list
 * updates rebind the rows and the empty notice. Share or revoke failures for this hub show a toast
 * and rebind, so the switches return to Core's state. A reconnect asks for the shared set again.
 * The receiver is registered in onResume and removed in onPause, so nothing is handled while the
 * fragment is off screen.
 */
package ru.oblerex.asteriumapp.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * My own objects, each with a switch that shares it with the hub or revokes it. Which objects are
 * shared is asked for again on every resume and after a reconnect.
 */
public class HubSharingFragment extends Fragment {

    /**
     * Read from the arguments in onCreate. It stays 0 when the fragment was made without
     * newInstance.
     */
    private long hubId;
    private HubSharingAdapter adapter;
    private SharingReceiver receiver;

    /**
     * Use this rather than the constructor, so hubId comes back when the framework recreates the
     * fragment from its arguments.
     */
    public static HubSharingFragment newInstance(long hubId) {
        HubSharingFragment fragment = new HubSharingFragment();
        Bundle args = new Bundle();
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public HubSharingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hubId = getArguments().getLong("hubId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_sharing, container, false);
        adapter = new HubSharingAdapter(getActivity(), hubId);
        ((ListView) view.findViewById(R.id.sharingListView)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume, and onPause unregisters that same instance, so
        // registrations never pile up.
        receiver = new SharingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_SHARE_FAILED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_REVOKE_FAILED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocal(receiver, filter);

        // Rebinding and asking Core again here picks up any changes made while the fragment was
        // paused.
        adapter.notifyDataSetChanged();
        updateEmptyState();
        Core.getInstance().refreshSharedObjects(hubId);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    /**
     * Shows the no-objects label when the adapter is empty. getView() is dereferenced, so this
     * must only run while the view exists.
     */
    private void updateEmptyState() {
        getView().findViewById(R.id.lbNoOwnObjects).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private class SharingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the view is gone. The list branches touch the view, so
            // every action is dropped then.
            if (getView() == null) return;

            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    break;
                case "Oblerex.Core.HUB_OBJECTS_SHARE_FAILED":
                case "Oblerex.Core.HUB_OBJECTS_REVOKE_FAILED":
                    // Failures for other hubs are ignored. An intent without the extra reads as 0,
                    // which only matches a fragment whose hubId is also 0.
                    if (intent.getLongExtra("hubId", 0) == hubId) {
                        Toast.makeText(context, R.string.abc_toast_hub_sharing_failed, Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "Oblerex.Wire.CONNECTED":
                    Core.getInstance().refreshSharedObjects(hubId);
                    break;
            }
        }
    }
}
