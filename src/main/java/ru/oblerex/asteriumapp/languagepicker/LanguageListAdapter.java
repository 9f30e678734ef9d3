/*
 * Supplies one list row per LanguageEntry and fills the lbName label of a language_list_item
 * layout with the entry's display name.
 */
package ru.oblerex.asteriumapp.languagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.asteriumapp.fresh.R;

public class LanguageListAdapter extends BaseAdapter {

    private final Context context;
    private final List<LanguageEntry> items;
    private final Integer selectedPosition;

    public LanguageListAdapter(Context context, List<LanguageEntry> items, Integer selectedPosition) {

        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {

        // The count follows the caller's list, which the adapter keeps by reference. Changes the
        // caller makes to that list show up after a data-set notification.
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LanguageEntry item = (LanguageEntry) getItem(position);

        View itemLayout = convertView;

        // A recycled row is reused as it is, and only its label text is overwritten below.
        if (itemLayout == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // The row is inflated with no parent, so the layout parameters on the row layout's
            // root are not applied.
            itemLayout = inflater.inflate(R.layout.language_list_item, null);
        }

        TextView lbName = (TextView) itemLayout.findViewById(R.id.lbName);
        lbName.setText(item.displayName);

        return itemLayout;
    }
}
