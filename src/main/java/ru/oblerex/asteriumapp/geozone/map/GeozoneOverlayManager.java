/*
 * Keeps one overlay per circle geozone on a GoogleMap, keyed by geozone id, and controls their
 * visibility. When global visibility is on, all overlays show. When it is off, select(id) shows
 * just that overlay and hides the previously selected one. refresh discards every overlay and
 * rebuilds from Core's current geozones; the constructor runs it once.
 */
package ru.oblerex.asteriumapp.geozone.map;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.core.Core;

public class GeozoneOverlayManager {
    private final GoogleMap map;
    /**
     * removeAll replaces it with a new map instead of clearing it.
     */
    private Map<Long, GeozoneLabel> labels = new ConcurrentHashMap<>();
    /**
     * Only ids above 0 count as a selection in select(); 0 means none.
     */
    private long selectedId = 0;
    private boolean visible;

    public GeozoneOverlayManager(GoogleMap map, boolean isVisible) {
        this.map = map;
        this.visible = isVisible;
        refresh();
    }

    /**
     * Applies the flag to every overlay and drops the single selection, so the next select starts
     * fresh.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        for (GeozoneLabel label : labels.values()) {
            label.setVisible(visible);
        }
        selectedId = 0;
    }

    public void select(long id) {
        // With all overlays shown there is nothing to single out, so the selection is just reset.
        // Otherwise, select(5) then select(7) shows 7 and hides 5, and select(7) again leaves 7
        // shown.
        if (visible) {
            selectedId = 0;
        } else {
            GeozoneLabel label = labels.get(id);
            if (label != null)
                label.setVisible(true);

            if (selectedId > 0 && selectedId != id && !visible) {
                label = labels.get(selectedId);
                if (label != null)
                    label.setVisible(false);
            }
            selectedId = id;
        }
    }

    public void removeAll() {
        // Each overlay takes its marker and any shape off the map before the references are
        // dropped.
        for (GeozoneLabel label : labels.values()) {
            label.remove();
        }

        labels = new ConcurrentHashMap<>();
    }

    /**
     * Rebuilds from Core. Only circle geozones get an overlay, and other objects are
     * skipped.
     */
    public void refresh() {
        // Clearing first keeps the map from holding two overlays for the same geozone.
        removeAll();

        for (CachedObject object : Core.getInstance().getGeozones().values()) {
            GeozoneLabel label = null;
            // The fully qualified class is the geozone model from the geozone package; the
            // unqualified one built here is the map overlay from this package.
            if (object instanceof ru.oblerex.asteriumapp.geozone.CircleGeozone)
                label = new CircleGeozone(map, visible, object);

            if (label != null)
                labels.put(object.id, label);
        }
    }
}
