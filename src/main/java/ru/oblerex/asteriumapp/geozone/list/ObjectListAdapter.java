/*
 * List adapter that shows every object from Core as a row with name, speed text, marker icon and a
 * selection switch. The selection is the caller's Set of device ids, kept by reference and edited
 * in place when a switch flips, after which the SelectionListener is told. The rows are a sorted
 * snapshot rebuilt from Core on each notifyDataSetChanged, filtered by accept and ordered by
 * getComparator, both of which subclasses may override.
 */
package ru.oblerex.asteriumapp.geozone.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BitmapCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.SpeedInfo;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.ui.DeviceComparator;

public class ObjectListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Shared with the creator: adding and removing here change the caller's set.
     */
    private final Set<Long> selectedIds;
    /**
     * Replaced wholesale and never mutated, so getView always reads a complete snapshot.
     */
    private List<Device> items = new ArrayList<>();
    private final SelectionListener listener;

    public ObjectListAdapter(Context context, SelectionListener listener, Set<Long> initialSelection) {
        this.context = context;
        this.selectedIds = initialSelection;
        this.listener = listener;

        // With a null context, as the fragment's field initializer passes, the list stays empty.
        updateItems();
    }

    @Override
    public void notifyDataSetChanged() {
        updateItems();
        super.notifyDataSetChanged();
    }

    private void updateItems() {
        if (context == null)
            return;

        List<Device> data = new ArrayList<>();
        for (Device device : Core.getInstance().getObjects().values()) {
            if (accept(device))
                data.add(device);
        }

        Collections.sort(data, getComparator());
        items = data;
    }

    /**
     * Hook for subclasses; the default keeps every object.
     */
    protected boolean accept(Device device) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // A position past the end gives null rather than throwing; getItemId gives 0 there.
        return i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i < items.size() ? items.get(i).deviceId : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.geozone_object_list_item, null);

        final Device device = (Device) getItem(i);
        TextView lbName = (TextView) view.findViewById(R.id.lbObjectName);
        lbName.setText(device.getName());

        SpeedInfo speedInfo = OblerexHelper.formatSpeedOrStationary(view.getContext(), device);
        TextView lbSpeed = (TextView) view.findViewById(R.id.lbSpeed);
        lbSpeed.setText(speedInfo.text);
        lbSpeed.setTextColor(view.getResources().getColor(speedInfo.highlighted
                ? R.color.abc_list_text_light_color
                : R.color.abc_text_highlight));

        ImageView ivMarker = (ImageView) view.findViewById(R.id.marker);
        Bitmap markerBitmap = BitmapCache.getInstance().getBitmap(context, device.getCurrentIcon(), device.hue);
        ivMarker.setImageBitmap(markerBitmap);
        // Offline devices draw their marker at 40% opacity.
        Utils.setViewAlpha(ivMarker, device.online ? 1.0f : 0.4f);

        final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.swControl);
        // Recycled views still carry the previous row's listener, so it is removed before
        // setChecked; otherwise setting the state would add or remove the old row's device id and
        // notify the listener.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(selectedIds.contains(device.deviceId));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked)
                    selectedIds.add(device.deviceId);
                else
                    selectedIds.remove(device.deviceId);

                if (listener != null)
                    listener.onSelectionChanged(device.deviceId, checked);
            }
        });

        // A tap anywhere on the row toggles the switch, which runs the listener above.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView.toggle();
            }
        });

        return view;
    }

    public Comparator getComparator() {
        return new DeviceComparator();
    }

    /**
     * The adapter itself calls only onSelectionChanged; ObjectListFragment calls selectAll and
     * clearSelection on its host.
     */
    public interface SelectionListener {
        void onSelectionChanged(long deviceId, boolean selected);

        void selectAll();

        void clearSelection();
    }
}
