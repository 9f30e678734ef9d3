/*
 * Feeds a ListView with one row per AlarmClockInfo from a list the adapter holds by reference, so
 * getCount and getItem always read the caller's current list. getView reuses a recycled row or
 * inflates a new one, then fills in the badge level, name, formatted time and repeat text for the
 * alarm at that position.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.core.AlarmClockInfo;
import ru.oblerex.asteriumapp.fresh.R;

public class AlarmClockAdapter extends BaseAdapter
{
    private List<AlarmClockInfo> alarms;
    private final Context context;

    public List<AlarmClockInfo> getAlarms()
    {
        return alarms;
    }

    public AlarmClockAdapter(Context context, List<AlarmClockInfo> elements)
    {
        this.context = context;
        alarms = elements;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return alarms.size();
    }

    @Override
    public Object getItem(int index)
    {
        // Returns null for an index at or past the end instead of throwing; getView casts and uses
        // the result directly, so it relies on positions staying below getCount.
        return (index < alarms.size()) ? alarms.get(index) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so an alarm's id shifts when an earlier alarm is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, and only when the list has no recycled row to hand back.
            convertView = inflater.inflate(R.layout.alarm_clock_list_item, null);
        }

        AlarmClockInfo element = (AlarmClockInfo) getItem(position);
        // The badge background must be a LevelListDrawable for the cast below; for example, an
        // enabled alarm at position 4 gets level 4 % 3 + 1 = 2.
        Drawable levelDrawable = convertView.findViewById(R.id.badge).getBackground();

        // Enabled alarms cycle through badge levels 1..3, disabled ones use level 0
        ((LevelListDrawable) levelDrawable).setLevel(element.enabled ? position % 3 + 1 : 0);
        ((TextView) convertView.findViewById(R.id.lbName)).setText(element.name);
        ((TextView) convertView.findViewById(R.id.lbTime)).setText(Utils.formatTime(element.hours, element.minutes));
        ((TextView) convertView.findViewById(R.id.lbDays)).setText(element.describeRepeat(context));

        return convertView;
    }
}
