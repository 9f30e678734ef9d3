// Stand-in for Google Play services' CameraUpdate: a change of camera, made by CameraUpdateFactory
// and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /** Gives the new position from the current one and the map's usable size in pixels (0 if unknown). */
    interface Change {
        CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
