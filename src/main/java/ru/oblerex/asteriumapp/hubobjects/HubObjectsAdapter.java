/*
 * Backs a list view of a hub's devices with its own sorted copy of them. Each change builds a new
 * list, sorts it with a DeviceComparator and swaps it in: a refresh, additions by id, or removals
 * by id. notifyDataSetChanged is overridden to first replace each held device with Core's current
 * one for that id, so every redraw shows fresh data. addObjects and removeObjects end by calling
 * it. Each row shows the name, the speed or stationary state, an online lamp, the update time and
 * the address.
 */
package ru.oblerex.asteriumapp.hubobjects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.SpeedInfo;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.ui.DeviceComparator;

/**
 * Object list for a hub.
 */
public class HubObjectsAdapter extends BaseAdapter {
    private final Context context;
    private final long hubId;
    private List<Device> items;

    /**
     * The source list is copied, so later changes to it do not reach the adapter; the copy is
     * sorted right away.
     */
    public HubObjectsAdapter(Context context, long hubId, List<Device> source) {
        this.context = context;
        this.hubId = hubId;
        this.items = new ArrayList<>();
        this.items.addAll(source);
        Collections.sort(items, createComparator());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end return null instead of throwing.
        return i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is the device id, which the fragment's click handler passes on as the
        // selected object; positions past the end give 0.
        return i < items.size() ? items.get(i).deviceId : 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused; a new one is inflated only when none is given.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.hub_object_list_item, null);

        Device info = (Device) getItem(position);
        ((TextView)view.findViewById(R.id.lbObjName)).setText(info.getName());
        SpeedInfo speedInfo = OblerexHelper.formatSpeedOrStationary(view.getContext(), info);
        TextView objSpeedView = (TextView) view.findViewById(R.id.lbObjSpeed);
        objSpeedView.setText(speedInfo.text);
        // Stationary devices get the light list colour and moving ones the highlight colour.
        objSpeedView.setTextColor(view.getResources().getColor(
                speedInfo.stationary ? R.color.abc_list_text_light_color : R.color.abc_text_highlight
        ));
        // The status lamp reflects online, not whether the device is stationary.
        view.findViewById(R.id.objStatusLamp).setBackgroundResource(info.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        ((TextView)view.findViewById(R.id.lbObjTs)).setText(MapsActivity.dateTimeFormat.format(info.updateTime));

        // object skytag
        TextView skyTagText = (TextView) view.findViewById(R.id.lbOwnerSkytag);
        skyTagText.setText(info.getAddress());

        return view;
    }

    /**
     * Each call makes a new comparator, and a subclass can override this to change the order.
     */
    public Comparator createComparator() {
        return new DeviceComparator();
    }

    @Override
    public void notifyDataSetChanged() {
        refreshItems();
        super.notifyDataSetChanged();
    }

    private void refreshItems() {
        // Keying by device id collapses duplicates, and a device Core no longer knows keeps its
        // old copy. For example, items 5 and 9 with only 5 known to Core give Core's 5 plus the
        // old 9.
        Map<Long, Device> byId = new HashMap<>();
        for (Device item : items) {
            Device current = Core.getInstance().getObject(item.deviceId);
            if (current == null)
                byId.put(item.deviceId, item);
            else
                byId.put(item.deviceId, current);
        }

        List<Device> list = new ArrayList<>();
        // HashMap order is arbitrary, so the sort that follows is what fixes the display order.
        list.addAll(byId.values());
        Collections.sort(list, createComparator());
        items = list;
    }

    public void addObjects(List<Long> ids) {
        List<Device> list = new ArrayList<>();
        list.addAll(items);
        // Ids unknown to Core are skipped. An id already present is added again, but the refresh
        // in notifyDataSetChanged collapses it back to one entry.
        for (Long id : ids) {
            Device device = Core.getInstance().getObject(id);
            if (device != null)
                list.add(device);
        }

        Collections.sort(list, createComparator());
        items = list;
        notifyDataSetChanged();
    }

    public void removeObjects(List<Long> ids) {
        Map<Long, Device> byId = new HashMap<>();
        for (Device item : items)
            byId.put(item.deviceId, item);
        // Ids that are not present are simply ignored.
        for (Long id : ids)
            byId.remove(id);

        List<Device> list = new ArrayList<>();
        list.addAll(byId.values());
        Collections.sort(list, createComparator());
        items = list;
        // The refresh also swaps the remaining devices for Core's current copies.
        notifyDataSetChanged();
    }
}
