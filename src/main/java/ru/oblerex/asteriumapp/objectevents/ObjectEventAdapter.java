/*
 * Turns a list of object events into list rows. Each row shows a time label, an optional text
 * line, and a title with a badge colour and icon chosen from a lookup table, plus connector bars
 * between neighbouring rows. The lookup table is filled once in the constructor from string
 * resources. The adapter keeps the list it was given, not a copy, and addItem and addItems change
 * that list in place before telling the ListView to redraw.
 */
package ru.oblerex.asteriumapp.objectevents;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.asteriumapp.core.ObjectEvent;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Adapter to show last events
 */

public class ObjectEventAdapter extends BaseAdapter {
    private final Context context;
    private List<ObjectEvent> items;

    public static final SimpleDateFormat timeFormatShort = new SimpleDateFormat("d MMM HH:mm");
    public static final SimpleDateFormat timeFormatLong = new SimpleDateFormat("yyyy, d MMM HH:mm");

    /**
     * Keys are the event code and quality joined by a dot, as built in getView; for example code
     * 1701 with quality 3 gives "1701.3", the geozone-leave entry.
     */
    public Map<String, EventType> eventTypes = new HashMap<>();

    public ObjectEventAdapter(Context context, List<ObjectEvent> items) {
        this.context = context;
        this.items = items;

        fillEventTypes();
    }

    /**
     * Colours are opaque ARGB ints with alpha byte 0xFF, applied later to the row badge; titles
     * are resolved from resources here, once per adapter.
     */
    private void fillEventTypes () {
        // keys are "code.subCode"
        eventTypes.put("120.1", new EventType(context.getString(R.string.abc_alarm_sos_button), 0xFFFF7B7B, R.drawable.ic_bell_w));
        eventTypes.put("302.1", new EventType(context.getString(R.string.abc_alarm_low_battery), 0xFFFFB95F, R.drawable.ic_battery_alert_w));
        eventTypes.put("1601.1", new EventType(context.getString(R.string.abc_alarm_device_is_removed), 0xFFA76EE6, R.drawable.ic_watch_w));
        eventTypes.put("1701.1", new EventType(context.getString(R.string.abc_event_enter_geozone), 0xFF4FC4CA, R.drawable.ic_geozone_visit_w));
        eventTypes.put("1701.3", new EventType(context.getString(R.string.abc_event_leave_geozone), 0xFFD859C3, R.drawable.ic_geozone_leave_w));
        eventTypes.put("1901.1", new EventType(context.getString(R.string.abc_alarm_system_message), 0xFF3CCE41, R.drawable.ic_message_alert_w));
        eventTypes.put("1110.1", new EventType(context.getString(R.string.abc_alarm_ignition_on), 0xFFFFB95F, R.drawable.ic_ignition_on));
        eventTypes.put("1110.3", new EventType(context.getString(R.string.abc_alarm_ignition_off), 0xFFA76EE6, R.drawable.ic_ignition_off));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null rather than an exception; getView casts and reads this
        // result, so it needs a position within the list.
        return position < items.size()
                ? items.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position < items.size()
                ? items.get(position).id
                : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        EventViewHolder eventHolder;

        LayoutInflater inflater = LayoutInflater.from(context);
        // A recycled row already carries its holder in its tag, so views are looked up only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.object_event_list_item, parent, false);
            eventHolder = new EventViewHolder(convertView);
            convertView.setTag(eventHolder);
        } else {
            eventHolder = (EventViewHolder) convertView.getTag();
        }

        // show top bar only if item is not first
        eventHolder.topBar.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        // show bottom bar only if item is not last
        eventHolder.bottomBar.setVisibility(items.size() - 1 == position ? View.GONE : View.VISIBLE);

        final ObjectEvent oevent = (ObjectEvent) getItem(position);

        // format date time once and cache it
        if (oevent.tsLabel == null) {
            // The label is stored on the event object, so it is formatted only the first time the
            // event is drawn; events from the current year leave out the year, and others use the
            // long pattern.
            oevent.tsLabel = new Date().getYear() == oevent.ts.getYear()
                    ? timeFormatShort.format(oevent.ts)
                    : timeFormatLong.format(oevent.ts);
        }
        eventHolder.timeView.setText(oevent.tsLabel);

        // show/hide text
        if (oevent.text != null && oevent.text.length() > 0) {
            eventHolder.textView.setText(oevent.text);
            eventHolder.textView.setVisibility(View.VISIBLE);
        } else {
            eventHolder.textView.setVisibility(View.GONE);
        }

        String eventKey = oevent.code + "." + oevent.quality;
        EventType eventType = eventTypes.get(eventKey);

        // Trimmed geozone name with a leading space, so "  Home " becomes " Home"; a null or blank
        // name gives an empty suffix.
        String geozoneSuffix = oevent.geozoneName != null && oevent.geozoneName.trim().length() >= 1 ? " " + oevent.geozoneName.trim() : "";

        // show event info
        if (eventType == null) {
            // An unlisted code and quality pair, such as "1701.2", shows the raw key with a grey
            // badge and a generic icon. In both branches the badge background is cast to
            // GradientDrawable, so the row layout must supply that drawable type.
            eventHolder.nameView.setText(eventKey + geozoneSuffix);
            ((GradientDrawable)eventHolder.badge.getBackground()).setColor(0xFFBDBDBD);
            eventHolder.icon.setImageResource(R.drawable.ic_alert_octagon_white_36dp);
        } else {
            eventHolder.nameView.setText(eventType.title + geozoneSuffix);
            ((GradientDrawable)eventHolder.badge.getBackground()).setColor(eventType.color);
            eventHolder.icon.setImageResource(eventType.iconRes);
        }

        return convertView;
    }

    public void addItems (List<ObjectEvent> value) {
        // Appends to the end, behind the rows already shown.
        this.items.addAll(value);
        this.notifyDataSetChanged();
    }

    public void addItem (ObjectEvent newEvent) {
        // Index 0 puts the new event at the top of the list.
        this.items.add(0, newEvent);
        this.notifyDataSetChanged();
    }

    /**
     * Immutable display data for one code and quality pair: title text, badge colour and icon
     * drawable id.
     */
    public static class EventType {
        public final String title;
        public final int color, iconRes;

        public EventType(String title, int color, int iconRes) {
            this.title = title;
            this.color = color;
            this.iconRes = iconRes;
        }
    }
}
