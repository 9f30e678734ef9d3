/*
 * Keeps the single circle geozone under edit and passes every change to it on to a preview circle
 * and to the EditorView. Each setter updates the geozone first, then the circle, then the view, so
 * the view always reads the new values. The map may be attached, swapped or detached at any time.
 * The circle is drawn only while there is both a map and a centre.
 */
package ru.oblerex.asteriumapp.geozone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.geozone.map.GeozoneLabel;

/**
 * Holds the circle geozone being edited and keeps its preview circle on the map in step with it.
 * The map screen moves the centre with the camera and passes on the object list's checks; the
 * editor fragment sets the rest.
 */
public class GeozoneEditorHandler {

    /**
     * The editor's views, told when the geozone or the progress state changes.
     */
    public interface EditorView {
        void onGeozoneChanged(CircleGeozone geozone);

        void onProgressChanged(boolean inProgress);
    }

    private final CircleGeozone geozone;
    private final EditorView view;
    /**
     * Null until attachMap supplies one; without it no circle is drawn, but the geozone still
     * changes.
     */
    private GoogleMap map;
    /**
     * The circle on the current map, or null when none is drawn.
     */
    private Circle circle;

    public GeozoneEditorHandler(CircleGeozone geozone, EditorView view) {
        this.geozone = geozone;
        this.view = view;
    }

    public CircleGeozone getGeozone() {
        return geozone;
    }

    /**
     * Draws the preview circle on the map; a null map removes it.
     */
    public void attachMap(GoogleMap map) {
        // The old circle is removed first, while it still belongs to the old map; only then is a
        // new one drawn on the new map.
        removeCircle();
        this.map = map;
        updateCircle();
    }

    public void setCenter(GeoPoint center) {
        geozone.setCenter(center);
        updateCircle();
        view.onGeozoneChanged(geozone);
    }

    public void setRadius(double radius) {
        geozone.setRadius(radius);
        updateCircle();
        view.onGeozoneChanged(geozone);
    }

    public void setObjectChecked(long objectId, boolean checked) {
        if (checked) {
            // The ids are a Set, so checking an object already covered, or unchecking one not
            // covered, changes nothing.
            geozone.getObjectIds().add(objectId);
        } else {
            geozone.getObjectIds().remove(objectId);
        }
        view.onGeozoneChanged(geozone);
    }

    /**
     * Every object of the account.
     */
    public void checkAllObjects() {
        // Adds to the current ids rather than replacing them, so ids not among Core's objects stay
        // in the set.
        geozone.getObjectIds().addAll(Core.getInstance().getObjects().keySet());
        view.onGeozoneChanged(geozone);
    }

    public void uncheckAllObjects() {
        geozone.getObjectIds().clear();
        view.onGeozoneChanged(geozone);
    }

    /**
     * Shown while a save or delete waits for the server.
     */
    public void showProgress() {
        view.onProgressChanged(true);
    }

    public void hideProgress() {
        view.onProgressChanged(false);
    }

    public void removeCircle() {
        if (circle != null) {
            circle.remove();
            circle = null;
        }
    }

    private void updateCircle() {
        // With no centre yet nothing is drawn; the first setCenter then creates the circle.
        if (map == null || geozone.getCenter() == null) {
            return;
        }
        LatLng center = new LatLng(geozone.getCenter().lat, geozone.getCenter().lng);
        if (circle == null) {
            circle = map.addCircle(new CircleOptions()
                    .center(center)
                    .radius(geozone.getRadius())
                    .fillColor(GeozoneLabel.FILL_COLOR)
                    .strokeColor(GeozoneLabel.STROKE_COLOR)
                    .strokeWidth(4.0f)
                    .zIndex(101.0f));
        } else {
            // Moves and resizes the existing circle instead of adding another, so at most one
            // preview is on the map.
            circle.setCenter(center);
            circle.setRadius(geozone.getRadius());
        }
    }
}
