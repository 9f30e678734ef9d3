/*
 * Adapter over the account's own objects, taken from Core's object map where myOwn is set and
 * sorted with DeviceComparator. The list is snapshotted in the constructor and replaced on each
 * notifyDataSetChanged. Between those calls the rows stay fixed even if Core's map changes.
 * HubSharingAdapter extends this class, using the protected context and the same reload.
 */
package ru.oblerex.asteriumapp.mytrackers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.ui.DeviceComparator;

/**
 * Rows of the account's own objects (Device.myOwn), read from Core again on every
 * notifyDataSetChanged. Row ids are object ids.
 */
public class MyTrackersAdapter extends BaseAdapter {

    /**
     * Protected so subclasses can inflate their own row layouts.
     */
    protected final Context context;
    private List<Device> items = new ArrayList<>();

    public MyTrackersAdapter(Context context) {
        this.context = context;
        loadItems();
    }

    private void loadItems() {
        List<Device> list = new ArrayList<>();
        for (Device device : Core.getInstance().getObjects().values()) {
            if (device.myOwn) {
                list.add(device);
            }
        }
        Collections.sort(list, new DeviceComparator());
        // The list is swapped in whole rather than edited in place, so the adapter never sees a
        // half-built list.
        items = list;
    }

    @Override
    public void notifyDataSetChanged() {
        // The reload must come before super, because super makes the list view ask for getCount
        // and getView again.
        loadItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null here and id 0 below, instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < items.size() ? items.get(position).deviceId : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.my_tracker_list_item, null);
        }

        Device device = (Device) getItem(position);
        ((TextView) view.findViewById(R.id.lbObjectName)).setText(device.getName());
        ((TextView) view.findViewById(R.id.lbImei)).setText(device.getImei());
        view.findViewById(R.id.objStatusLamp).setBackgroundResource(device.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        return view;
    }
}
