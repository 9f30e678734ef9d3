/*
 * Immutable sample of a trail with position, time and speed, made Serializable so whole trails can
 * travel as one value.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One point of an object's recent trail.
 */
public class TrailPoint implements Serializable {

    public final double latitude;
    public final double longitude;
    /**
     * The constructor keeps the caller's Date object itself rather than a copy.
     */
    public final Date ts;
    public final double speed;

    public TrailPoint(double latitude, double longitude, Date ts, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.ts = ts;
        this.speed = speed;
    }
}
