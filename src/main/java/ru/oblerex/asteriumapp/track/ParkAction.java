package ru.oblerex.asteriumapp.track;

import java.util.Date;
import java.util.Locale;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class ParkAction extends TrackAction {

    public final GeoPoint position;
    public long duration;
    public long driveTime;
    public long distFromLast;
    public long distFromStart;

    public ParkAction(Date startTime, Date stopTime, GeoPoint position) {
        super(startTime, stopTime);
        this.position = position;
    }

    /**
     * No street address is known, so this is the coordinates, e.g. "55.751244, 37.618423".
     */
    public String getAddress() {
        return String.format(Locale.US, "%.6f, %.6f", position.lat, position.lng);
    }
}
