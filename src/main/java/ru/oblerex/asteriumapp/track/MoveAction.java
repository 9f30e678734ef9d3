/*
 * Represents one trip of a track day. The start and finish points are fixed, while the distance
 * and driving time are filled in after construction and the route arrives later. The class turns
 * these values into the JSON snippets of its two map markers.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.fresh.R;

public class MoveAction extends TrackAction {

    public final GeoPoint start;
    public final GeoPoint finish;
    /**
     * Driving time in seconds, as formatDuration and formatAverageSpeed read it.
     */
    public long duration;
    /**
     * Length in metres, as formatDistance reads it.
     */
    public long distance;
    /**
     * Points of this move; null until SyncTaskRunnable has loaded them.
     */
    public RouteReport route;

    public MoveAction(Date startTime, Date stopTime, GeoPoint start, GeoPoint finish) {
        super(startTime, stopTime);
        this.start = start;
        this.finish = finish;
    }

    /**
     * The snippet of the start marker, shown in action_fragment_start_content.
     */
    public String getStartSnippet() {
        // Both snippets carry the same distance, driving time and average speed; for example,
        // 21000 m over 1800 s shows 42 km/h. Only the type, name, time key and point differ
        // between them.
        return toSnippet("type", "fragmentStart",
                "name", MyApp.getAppContext().getString(R.string.abc_track_start),
                "startTime", formatTime(startTime),
                "coords", formatCoordinates(start),
                "distance", formatDistance(distance),
                "driveTime", formatDuration(duration),
                "avgSpeed", formatAverageSpeed(distance, duration));
    }

    /**
     * The snippet of the finish marker, shown in action_fragment_stop_content.
     */
    public String getFinishSnippet() {
        return toSnippet("type", "fragmentStop",
                "name", MyApp.getAppContext().getString(R.string.abc_track_finish),
                "stopTime", formatTime(stopTime),
                "coords", formatCoordinates(finish),
                "distance", formatDistance(distance),
                "driveTime", formatDuration(duration),
                "avgSpeed", formatAverageSpeed(distance, duration));
    }
}
