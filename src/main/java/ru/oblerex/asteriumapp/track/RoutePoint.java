/*
 * Immutable sample of a route: a time stamp, a latitude and longitude, a distance and a speed, all
 * fixed at construction.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

public class RoutePoint {

    public final Date ts;
    public final double latitude;
    public final double longitude;
    public final long dist;
    public final double speed;

    public RoutePoint(Date ts, double latitude, double longitude, long dist, double speed) {
        this.ts = ts;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dist = dist;
        this.speed = speed;
    }
}
