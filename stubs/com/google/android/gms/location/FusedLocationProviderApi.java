// Stand-in for Google Play services' FusedLocationProviderApi: answers from the platform
// LocationManager's last known location (GPS, then network), which a run or a test sets.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** The last known fix, GPS first then network; null if there is none (or no permission). */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Delivers the last known fix (if any) to the listener once, on the main looper, while the
     * client is still connected; no further updates follow.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // The request is ignored here, while the real API picks provider and rate from its
        // priority and intervals and keeps delivering until removeLocationUpdates.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    return;
                }
                Location location = getLastLocation(client);
                if (location != null) {
                    listener.onLocationChanged(new Location(location));
                }
            }
        });
    }
}
