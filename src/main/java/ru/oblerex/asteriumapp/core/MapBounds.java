/*
 * Builds a square LatLngBounds around a center point, with radius as the distance from the center
 * to each side.
 */
package ru.oblerex.asteriumapp.core;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public class MapBounds
{

    public static LatLngBounds create(LatLng center, double radius)
    {
        // Offsetting by radius times sqrt(2) along the diagonals reaches the corners: a radius of
        // 1000 m gives about 1414 m toward 225° (southwest) and toward 45° (northeast).
        final LatLng southwestCorner = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 225.0);
        final LatLng northeastCorner = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

}
