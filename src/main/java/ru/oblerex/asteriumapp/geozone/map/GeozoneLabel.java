/*
 * Map marker that shows a geozone's name as an image at its center, and the base class for shaped
 * geozone overlays. The name is set on an inflated TextView, captured into a bitmap, and used as
 * the marker icon. id keeps the geozone id that GeozoneOverlayManager uses as its key.
 */
package ru.oblerex.asteriumapp.geozone.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.fresh.R;

public class GeozoneLabel {
    /**
     * Shared fill and stroke colors for the shapes that subclasses draw.
     */
    public static final int FILL_COLOR = Color.parseColor("#6590D4B0");
    public static final int STROKE_COLOR = Color.parseColor("#AF90D4B0");

    public final long id;
    public Marker labelMarker;

    public GeozoneLabel(GoogleMap map, boolean isVisible, CachedObject cachedObject) {
        id = cachedObject.id;

        LayoutInflater inflater = (LayoutInflater) MyApp.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated from the application context with no parent, because the view is only rendered
        // to a bitmap and never attached.
        TextView titleView = (TextView) inflater.inflate(R.layout.map_geozone_title, null);
        titleView.setText(cachedObject.name);

        Bitmap iconBitmap = Utils.captureView(titleView);
        labelMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(cachedObject.getCenter().lat, cachedObject.getCenter().lng))
                .anchor(0.0F, 0.0F));
        labelMarker.setVisible(isVisible);
        labelMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
        iconBitmap.recycle();
    }

    /**
     * Nulling the marker after removal makes a second remove do nothing.
     */
    public void remove() {
        if (labelMarker != null) {
            labelMarker.remove();
            labelMarker = null;
        }
    }

    public void setVisible(boolean visible) {
        labelMarker.setVisible(visible);
    }
}
