/*
 * Holds the map objects drawn for one item, two markers and a track polyline, each null until
 * assigned.
 */
package ru.oblerex.asteriumapp.core;

public class MapOverlays
{

    public com.google.android.gms.maps.model.Marker primaryMarker = null;
    public com.google.android.gms.maps.model.Marker secondaryMarker = null;
    public com.google.android.gms.maps.model.Polyline track = null;

}
