/*
 * Shows hub records as photo rows in a RecyclerView. onCreateViewHolder inflates a row and wraps
 * it in a GalleryViewHolder that carries the shared click listener. onBindViewHolder fills that
 * holder's thumbnail and timestamp from the record at the given position. The adapter reads the
 * caller's list directly, so that list's size and order decide what is shown.
 */
package ru.oblerex.asteriumapp.device_control.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import ru.oblerex.asteriumapp.addwizard.PositionListener;
import ru.oblerex.asteriumapp.core.HubObject;
import ru.oblerex.asteriumapp.fresh.R;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

    private final PositionListener listener;

    /**
     * Held by reference, not copied, so changes the caller makes show up only after the
     * RecyclerView is notified of them.
     */
    private final List<HubObject> items;
    private final Context context;

    private final DateFormat dateFormat = SimpleDateFormat.getInstance();

    public GalleryAdapter(Context context, List<HubObject> items, PositionListener listener) {
        this.listener = listener;
        this.items = items;
        this.context = context;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.galleryimage_list_item, parent, false);
        return new GalleryViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        HubObject item = items.get(position);

        // When a record has no thumbnail, the photo view is cleared.
        if(item.thumbnail != null){
            holder.photo.setImageBitmap(item.thumbnail);
        } else {
            holder.photo.setImageDrawable(null);
        }

        // Formatted with the default locale's short date and time style from
        // SimpleDateFormat.getInstance().
        holder.timestamp.setText(dateFormat.format(item.createdAt));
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
