/*
 * Feeds a list of property rows, each showing a name, a value and a colored lamp icon. The lamp
 * color comes from the item's lamp number, and Utils picks between the normal and the alternate
 * icon set. A row with an empty name hides its lamp and name and centers what remains, so it shows
 * as a value-only line.
 */
package ru.oblerex.asteriumapp.property;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class PropertyAdapter extends BaseAdapter {

    /**
     * Held by reference, so count and positions follow later changes to the caller's list once the
     * adapter is notified.
     */
    private final List<PropertyItem> items;
    private Context context;

    public PropertyAdapter(Context context, List<PropertyItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row has text and visibility reset below; a lamp value outside 0 to 3 sets no
        // image, so such a row keeps the icon it showed before.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.object_property_item, null);
        }
        PropertyItem item = items.get(position);
        TextView tvName = (TextView) convertView.findViewById(R.id.lbPropName);
        tvName.setText(item.name);
        ((TextView) convertView.findViewById(R.id.lbPropValue)).setText(item.value);
        ImageView lamp = ((ImageView) convertView.findViewById(R.id.lbPropLamp));
        boolean alternate = Utils.useAlternateIcons();
        // Mapping: 0 gray, 1 orange, 2 green, 3 red, each with an alternate "_r" drawable.
        switch (item.lamp) {
            case 0:
                lamp.setImageResource(alternate ? R.drawable.ic_lamp_gray_r : R.drawable.ic_lamp_gray);
                break;
            case 1:
                lamp.setImageResource(alternate ? R.drawable.ic_lamp_orange_r : R.drawable.ic_lamp_orange);
                break;
            case 2:
                lamp.setImageResource(alternate ? R.drawable.ic_lamp_green_r : R.drawable.ic_lamp_green);
                break;
            case 3:
                lamp.setImageResource(alternate ? R.drawable.ic_lamp_red_r : R.drawable.ic_lamp_red);
                break;
        }
        // Example: name "" gives GONE for the lamp and name and centers the row; name "Temp" gives
        // VISIBLE and left gravity.
        int visibility = item.name.length() < 1 ? View.GONE : View.VISIBLE;
        lamp.setVisibility(visibility);
        tvName.setVisibility(visibility);

        TableRow row = (TableRow) convertView.findViewById(R.id.objectPropertyRow);
        row.setGravity(visibility == View.VISIBLE ? Gravity.LEFT : Gravity.CENTER);

        return convertView;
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
        // The position is used as the id, so ids are not stable if items are inserted or removed.
        return position;
    }
}
