/*
 * Feeds a ListView from a list of DndModeInfo, one row per period, showing its begin and end times
 * as "begin - end" formatted by Utils.formatTime. The list is held by reference and returned by
 * getAlarms, so the activity passes the exact displayed list to the editor.
 */
package ru.oblerex.asteriumapp.device_control.g36.dnd;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.core.DndModeInfo;
import ru.oblerex.asteriumapp.fresh.R;

public class DndAlarmAdapter extends BaseAdapter {

    private final Context context;
    private List<DndModeInfo> alarms;

    public List<DndModeInfo> getAlarms() {
        return alarms;
    }

    public DndAlarmAdapter(Context context, List<DndModeInfo> alarms) {
        this.context = context;
        this.alarms = alarms;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        return (position < alarms.size() ? alarms.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when the ListView supplies one and inflates a new row otherwise.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.dnd_mode_list_item, null);

        DndModeInfo dndMode = (DndModeInfo)getItem(position);

        LevelListDrawable ld = (LevelListDrawable)view.findViewById(R.id.badge).getBackground();

        ((TextView)view.findViewById(R.id.lbTime)).setText(
                Utils.formatTime(dndMode.beginHour, dndMode.beginMinute) + " - " + Utils.formatTime(dndMode.endHour, dndMode.endMinute));

        return view;
    }
}
