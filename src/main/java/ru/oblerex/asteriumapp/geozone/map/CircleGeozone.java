/*
 * Map overlay for a circular geozone: the inherited name label plus a filled circle at the
 * object's center with the object's radius. remove and setVisible apply to both the label and the
 * circle.
 */
package ru.oblerex.asteriumapp.geozone.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.oblerex.asteriumapp.geozone.CachedObject;

public class CircleGeozone extends GeozoneLabel {

    public Circle circle;

    public CircleGeozone(GoogleMap map, boolean isVisible, CachedObject cachedObject) {
        super(map, isVisible, cachedObject);

        // Maps circle radii are in meters; zIndex 99 draws the circle above shapes with a lower
        // z-index.
        circle = map.addCircle(new CircleOptions()
                .center(new LatLng(cachedObject.getCenter().lat, cachedObject.getCenter().lng))
                .radius(cachedObject.getRadius())
                .fillColor(FILL_COLOR)
                .strokeColor(STROKE_COLOR)
                .strokeWidth(2.0F)
                .zIndex(99.0F)
                .visible(isVisible));
    }

    @Override
    public void remove() {
        super.remove();
        // Nulling the reference after removal makes a second remove do nothing.
        if (circle != null) {
            circle.remove();
            circle = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        circle.setVisible(visible);
    }
}
