package ru.oblerex.asteriumapp.track;

import java.util.Date;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class MoveAction extends TrackAction {

    public final GeoPoint start;
    public final GeoPoint finish;
    public long duration;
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

    public String getStartTitle() {
        return formatTime(startTime);
    }

    public String getFinishTitle() {
        return formatTime(stopTime);
    }
}
