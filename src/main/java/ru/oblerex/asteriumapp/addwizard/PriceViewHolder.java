/*
 * Holds a price-list row's views, looked up once by id when the holder is created, and turns a tap
 * on the whole row into a PositionListener call.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Элемент прайс-листа.
 */
public class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private PositionListener listener;

    public PriceViewHolder(View itemView, PositionListener listener) {
        super(itemView);
        this.listener = listener;
        photo = (ImageView) itemView.findViewById(R.id.imgPhoto);
        nameLabel = (TextView) itemView.findViewById(R.id.lbName);
        vendorLabel = (TextView) itemView.findViewById(R.id.lbVendor);
        aliasLabel = (TextView) itemView.findViewById(R.id.lbAlias);
        feeLabel = (TextView) itemView.findViewById(R.id.lbFee);
        oldFeeLabel = (TextView) itemView.findViewById(R.id.lbOldFee);
        itemView.setOnClickListener(this);
    }

    ImageView photo;
    TextView nameLabel;
    TextView vendorLabel;
    TextView aliasLabel;
    TextView feeLabel;
    TextView oldFeeLabel;

    /**
     * getAdapterPosition gives the row's current adapter position. While a layout update is
     * pending it can be RecyclerView.NO_POSITION (-1), and the listener receives that value as is.
     */
    @Override
    public void onClick(View v) {
        // При нажатии передаём позицию элемента.
        listener.onItemClick(getAdapterPosition());
    }
}
