package ru.oblerex.asteriumapp.core;

/**
 * All three references start as null.
 */
public class MapOverlays
{

    public com.google.android.gms.maps.model.g primaryMarker = null;
    public com.google.android.gms.maps.model.g secondaryMarker = null;
    public com.google.android.gms.maps.model.k track = null;

}
