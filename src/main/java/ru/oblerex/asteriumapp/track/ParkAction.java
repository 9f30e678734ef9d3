/*
 * Represents one stop of a track day at a fixed position. Its length, the driving time before it
 * and its distances are filled in after construction, and the class builds the JSON snippet of the
 * stop's map marker.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.fresh.R;

public class ParkAction extends TrackAction {

    public final GeoPoint position;
    /**
     * Length of the stay in seconds. The history list shows it, but the snippet does not.
     */
    public long duration;
    public long driveTime;
    /**
     * This field and distFromStart are in metres and are passed to formatDistance.
     */
    public long distFromLast;
    public long distFromStart;

    public ParkAction(Date startTime, Date stopTime, GeoPoint position) {
        super(startTime, stopTime);
        this.position = position;
    }

    /**
     * The snippet of the parking marker, whose info window
     * (action_idle_content) shows the times, the coordinates, e.g. "55.751244, 37.618423", the
     * distances and the driving time before it.
     */
    public String getSnippet() {
        return toSnippet("type", "idle",
                "name", MyApp.getAppContext().getString(R.string.abc_track_parking),
                "startTime", formatTime(startTime),
                "stopTime", formatTime(stopTime),
                "coords", formatCoordinates(position),
                "distFromLast", formatDistance(distFromLast),
                "distFromStart", formatDistance(distFromStart),
                "driveTime", formatDuration(driveTime));
    }
}
