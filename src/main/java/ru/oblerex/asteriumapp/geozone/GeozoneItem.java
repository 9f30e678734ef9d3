/*
 * Exposes the parts of a geozone that the editor's Listener callbacks and their hosts read.
 */
package ru.oblerex.asteriumapp.geozone;

import java.util.Set;

import ru.oblerex.asteriumapp.core.GeoPoint;

/**
 * A geozone as the editor and its host see it. CachedObject (and so CircleGeozone) is one.
 */
public interface GeozoneItem {

    /**
     * 0 for a geozone not yet created on the server.
     */
    long getId();

    String getName();

    /**
     * Null for a zone whose centre was never set.
     */
    GeoPoint getCenter();

    /**
     * The objects the geozone covers; the live set, which the object list edits in place.
     */
    Set<Long> getObjectIds();
}
