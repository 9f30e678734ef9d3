/*
 * Looks up the child views of one event list row once, so a recycled row can be refilled without
 * calling findViewById again.
 */
package ru.oblerex.asteriumapp.objectevents;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;

public class EventViewHolder {
    public TextView timeView, nameView, textView;
    public View topBar, bottomBar, badge;
    public ImageView icon;

    /**
     * The given row view must contain all seven ids; findViewById returns null for any id it does
     * not find, leaving that field null.
     */
    public EventViewHolder(View view) {
        timeView = (TextView) view.findViewById(R.id.lbTs);
        nameView = (TextView) view.findViewById(R.id.lbEventName);
        textView = (TextView) view.findViewById(R.id.lbEventText);
        topBar = view.findViewById(R.id.barTop);
        bottomBar = view.findViewById(R.id.barBottom);
        badge = view.findViewById(R.id.badge);
        icon = (ImageView) view.findViewById(R.id.icon);
    }
}
