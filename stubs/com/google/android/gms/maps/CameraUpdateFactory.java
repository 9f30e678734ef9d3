// Stand-in for Google Play services' CameraUpdateFactory: camera moves to a point, a point and zoom,
// a bounds fitted to the map (web-Mercator, 256-px tiles), or one zoom level in or out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing));
    }

    /** Fits the bounds into the map's own size less the padding (only centres them while the size is unknown). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The real update throws IllegalStateException if applied before the map's layout, whereas
        // here a missing view quietly keeps the current zoom.
        return new CameraUpdate((c, w, h) -> fit(c, bounds, w - 2 * padding, h - 2 * padding));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((c, w, h) -> fit(c, bounds, width - 2 * padding, height - 2 * padding));
    }

    private static CameraPosition fit(CameraPosition current, LatLngBounds bounds, int width, int height) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2.0, sw.longitude + lngSpan / 2.0);
        float zoom = current.zoom;
        if (width > 0 && height > 0) {
            double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
            double lngFraction = lngSpan / 360.0;
            double zoomX = lngFraction > 0 ? log2(width / 256.0 / lngFraction) : Double.MAX_VALUE;
            double zoomY = latFraction > 0 ? log2(height / 256.0 / latFraction) : Double.MAX_VALUE;
            zoom = (float) Math.min(zoomX, zoomY); // a single point gives the largest zoom
        }
        return new CameraPosition(center, zoom, current.tilt, current.bearing);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
