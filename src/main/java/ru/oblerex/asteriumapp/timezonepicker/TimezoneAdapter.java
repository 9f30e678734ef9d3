/*
 * Feeds a ListView with time zone rows. Each row is inflated from a layout only when the list has
 * no recycled view to pass in. Its two labels are then filled from the entry's display name and
 * offset label.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.asteriumapp.fresh.R;

public class TimezoneAdapter extends BaseAdapter {
    private final List<TimeZoneEntry> items;
    private final Integer selectedIndex;
    private final Context context;

    public TimezoneAdapter(Context context, List<TimeZoneEntry> list, Integer selectedIndex) {
        this.context = context;
        this.items = list;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can't be told apart by id; the picker's click handler
        // looks entries up by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeZoneEntry item = (TimeZoneEntry)getItem(position);

        View view = convertView;

        // A recycled view already holds the inflated layout, so it is reused as is. The labels
        // below are still rewritten on every call, because a recycled row still shows the entry it
        // displayed before.
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.timezone_list_item, null);
        }

        ((TextView)view.findViewById(R.id.lbName)).setText(item.displayName);
        ((TextView)view.findViewById(R.id.lbDesc)).setText(item.offsetLabel);

        return view;
    }
}
