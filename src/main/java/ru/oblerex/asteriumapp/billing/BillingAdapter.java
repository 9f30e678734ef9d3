/*
 * Supplies BillingItem rows to a ListView by inflating the billing_item layout and filling its
 * name, description and price labels. It keeps its own copy of the list it is given, so later
 * changes to the caller's list show only through a new adapter.
 */
package ru.oblerex.asteriumapp.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.fresh.R;

public class BillingAdapter extends BaseAdapter implements View.OnClickListener
{
    public interface ItemCallback
    {
    }

    private List<BillingItem> items = new ArrayList<BillingItem>();
    private final Context context;

    private ItemCallback listener;

    public BillingAdapter(Context context, List<BillingItem> items, ItemCallback listener)
    {
        this.context = context;
        this.listener = listener;
        // The list is copied so that replacing BillingActivity.items leaves this adapter
        // unchanged.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        // An index past the end yields null instead of throwing.
        return i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0, so the activity looks up items by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // A recycled row view is reused, and a new one is inflated only when none is passed in.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.billing_item, null);

        BillingItem item = (BillingItem) getItem(i);

        ((TextView)view.findViewById(R.id.lbName)).setText(item.title);
        ((TextView)view.findViewById(R.id.lbDesc)).setText(item.description);
        ((TextView)view.findViewById(R.id.lbPrice)).setText(item.price);

        return view;
    }

    @Override
    public void onClick(View view)
    {
    }
}
