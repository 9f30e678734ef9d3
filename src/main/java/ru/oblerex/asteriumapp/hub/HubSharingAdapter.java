/*
 * Binds one row per own object, with a switch showing whether that object is shared with one hub.
 * Flipping the switch asks Core to share or revoke just that object. Each getView rebuilds the row
 * from Device state, so after Core changes sharedHubIds or busyHubIds the owner must call
 * notifyDataSetChanged before the switch, its enabled state and the spinner catch up. The objects
 * themselves come from the inherited list, which reloads on every notifyDataSetChanged.
 */
package ru.oblerex.asteriumapp.hub;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.mytrackers.MyTrackersAdapter;

/**
 * My own objects, as in My trackers, each with a switch that is on while the object is shared with
 * the hub (Device.sharedHubIds) and disabled while a share or revoke for the hub is under way
 * (Device.busyHubIds).
 */
public class HubSharingAdapter extends MyTrackersAdapter {

    /**
     * The hub that every row's switch refers to. It is fixed for the adapter's life.
     */
    private final long hubId;

    public HubSharingAdapter(Context context, long hubId) {
        super(context);
        this.hubId = hubId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.hub_sharing_list_item, null);
        }

        final Device device = (Device) getItem(position);
        ((TextView) view.findViewById(R.id.lbObjectName)).setText(device.getName());

        // One flag drives both the disabled switch and the visible spinner, so a second toggle
        // cannot go out while the first is pending.
        boolean busy = device.busyHubIds.contains(hubId);
        SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.swShared);
        // Cleared before setChecked so that rebinding a recycled row does not fire a listener.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(device.sharedHubIds.contains(hubId));
        switchView.setEnabled(!busy);
        view.findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.GONE);
        // Each bind creates a fresh listener that captures this row's device, so a recycled view
        // never acts on the object it showed before.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Core takes a list of ids, and here it always holds exactly one. If the request
                // fails, the switch stays where the user left it until a rebind reads sharedHubIds
                // again.
                List<Long> ids = new ArrayList<>();
                ids.add(device.deviceId);
                if (checked) {
                    Core.getInstance().shareObjects(hubId, ids);
                } else {
                    Core.getInstance().revokeObjects(hubId, ids);
                }
            }
        });

        return view;
    }
}
