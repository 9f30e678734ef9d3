/*
 * Shows the hubs that Core currently holds as list rows with name, description, user count against
 * the limit, and link count. The constructor and every notifyDataSetChanged call copy
 * Core.getInstance().getHubs() into a fresh list, so callers refresh the rows by calling
 * notifyDataSetChanged after Core changes. Each row's menu button carries its hub as the view tag,
 * and a click on it goes to the HubItemMenuListener.
 */
package ru.oblerex.asteriumapp.hubs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;

public class HubListAdapter extends BaseAdapter implements View.OnClickListener {

    public interface HubItemMenuListener {
        public void onHubMenuClick(DeviceBase hub, View view);
    }

    private final Context context;
    private HubItemMenuListener listener;
    /**
     * Replaced as a whole by loadHubs rather than edited, so getView never sees a half-filled
     * list.
     */
    private List<DeviceBase> hubs;

    public HubListAdapter(Context context, HubItemMenuListener listener) {
        this.hubs = new ArrayList<DeviceBase>();
        this.context = context;
        this.listener = listener;
        loadHubs();
    }

    @Override
    public int getCount() {
        return hubs.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position < hubs.size() ? hubs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the hub's own id, or 0 when the position is past the end.
        return position < hubs.size() ? hubs.get(position).id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Recycled rows are reused, so every label and the button tag are set again below;
        // otherwise a row would show a previous hub's data.
        if(rowView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.hub_list_item, null);
        }
        DeviceBase hub = (DeviceBase)getItem(position);
        ((TextView)rowView.findViewById(R.id.lbHubName)).setText(hub.name);
        ((TextView)rowView.findViewById(R.id.lbHubDesc)).setText(hub.description);
        ((TextView)rowView.findViewById(R.id.lbUserCount)).setText(hub.getUserCount() + " / " + hub.userLimit);
        ((TextView)rowView.findViewById(R.id.lbObjectCount)).setText("" +hub.getLinkCount());
        View btnMenu = rowView.findViewById(R.id.btnHubItemMenu);
        btnMenu.setTag(hub);
        btnMenu.setOnClickListener(this);

        return rowView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnHubItemMenu:
                DeviceBase hub = (DeviceBase)v.getTag();
                listener.onHubMenuClick(hub, v);

                break;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The snapshot is reloaded before the base call, so observers read the new count and
        // items.
        loadHubs();
        super.notifyDataSetChanged();
    }

    private void loadHubs(){
        // With a null context nothing is loaded, so an adapter built with (null, null) stays
        // empty.
        if(context != null) {
            List<DeviceBase> hubList = new ArrayList<DeviceBase>();
            for (DeviceBase hubItem : Core.getInstance().getHubs().values()) {
                hubList.add(hubItem);
            }
            hubs = hubList;
        }
    }
}
