/*
 * Holds the photo and timestamp views of one gallery row for the adapter to fill, and turns a tap
 * anywhere on the row into a call to the shared PositionListener with the row's position.
 */
package ru.oblerex.asteriumapp.device_control.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.oblerex.asteriumapp.addwizard.PositionListener;
import ru.oblerex.asteriumapp.fresh.R;

public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private PositionListener listener;
    ImageView photo;
    TextView timestamp;

    public GalleryViewHolder(View itemView, PositionListener listener) {
        super(itemView);
        this.listener = listener;
        this.photo = (ImageView) itemView.findViewById(R.id.imgPhoto);
        this.timestamp = (TextView) itemView.findViewById(R.id.lbImageTs);
        // The holder itself handles clicks, so each inflated row needs no listener of its own.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time rather than at bind time, so it reflects rows
        // inserted or removed since binding.
        listener.onItemClick(getAdapterPosition());
    }
}
