/*
 * Binds a list of ModelItem to RecyclerView rows for the price list. Each row gets a
 * PriceViewHolder holding the same PositionListener, so a tap reports the adapter position back to
 * whoever owns the list. Binding fills the photo, names and prices, and marks a discount when the
 * old price is above the current one.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Адаптер для прайс-листа.
 */
public class PriceListAdapter extends RecyclerView.Adapter<PriceViewHolder> {

    private final Context context;
    private final PositionListener listener;
    private final List<ModelItem> items;

    public PriceListAdapter(Context context, List<ModelItem> items, PositionListener listener) {
        this.listener = listener;
        this.items = items;
        this.context = context;
    }

    @Override
    public PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wizard_price_list_item, parent, false);
        return new PriceViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(PriceViewHolder holder, int position) {
        ModelItem item = items.get(position);

        if (item.icon != null) {
            holder.photo.setImageBitmap(item.icon);
        } else {
            // Rows are recycled, so a missing icon must clear the image left by the previous row.
            holder.photo.setImageDrawable(null);
        }
        holder.nameLabel.setText(item.modelName);
        holder.vendorLabel.setText(item.vendor);
        holder.aliasLabel.setText(item.alias);

        // Цены.
        holder.feeLabel.setText(OblerexHelper.formatCoins(context, item.price));
        // Example: price 900 and oldPrice 1200 is a discount, so the fee turns red and the
        // struck-through old fee shows. Equal prices use grey and hide the old fee.
        boolean discount = item.oldPrice > item.price;
        holder.feeLabel.setTextColor(context.getResources().getColor(discount ? R.color.md_red_400: R.color.md_grey_500));
        holder.oldFeeLabel.setVisibility(discount ? View.VISIBLE: View.GONE);
        holder.oldFeeLabel.setText(OblerexHelper.formatCoins(context, item.oldPrice));
        // The strike-through flag is ORed in on every bind, and adding it again to a recycled
        // label changes nothing.
        holder.oldFeeLabel.setPaintFlags(holder.oldFeeLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
