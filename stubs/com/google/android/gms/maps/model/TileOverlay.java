// Stand-in for Google Play services' TileOverlay: a tile layer kept by its GoogleMap with its
// provider and z-index. No tiles are fetched or drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private final float zIndex;

    /** Stand-in only: made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
    }

    public void remove() {
        map.removeOverlay(this);
    }

    /** Stand-in only, for tests: the provider it was created with. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
