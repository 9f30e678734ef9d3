/*
 * Collects the point groups of one route and keeps a bounding box around them. The box grows with
 * the summary's start and stop points and with every point of each added group. The class also
 * holds the colour, the linked move and the drawn line that the map uses.
 */
package ru.oblerex.asteriumapp.track;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.GeoPoint;

/**
 * The track points of an object between two dates, and how the map shows them.
 */
public class RouteReport {

    public final RouteReportData data;
    public final List<PointGroup> pointGroups = new ArrayList<>();
    /**
     * South-west and north-east corners around the start, stop and every point; null while
     * there is none of them.
     */
    public GeoPoint boundsStart;
    public GeoPoint boundsEnd;
    /**
     * ARGB colour of the drawn line.
     */
    public int color = 0xFF1E88E5;
    /**
     * The move this route belongs to, once SyncTaskRunnable has linked them.
     */
    public TrackAction action;
    /**
     * The line drawn for this route, or null.
     */
    public Polyline polyline;

    public RouteReport(RouteReportData data) {
        this.data = data;
        // A missing start or stop point is skipped, so the bounds stay null until some point
        // arrives.
        if (null != data.startPoint) {
            include(data.startPoint.lat, data.startPoint.lng);
        }
        if (null != data.stopPoint) {
            include(data.stopPoint.lat, data.stopPoint.lng);
        }
    }

    public void addPointGroup(PointGroup group) {
        // Points are read once, here. Points added to the group later do not widen the bounds.
        pointGroups.add(group);
        for (RoutePoint point : group.points) {
            include(point.latitude, point.longitude);
        }
    }

    /**
     * Start at (55.7, 37.6), then add (55.8, 37.5): boundsStart becomes (55.7, 37.5) and boundsEnd
     * becomes (55.8, 37.6). Both corners are always replaced with new GeoPoints.
     */
    private void include(double lat, double lng) {
        if (null == boundsStart) {
            boundsStart = new GeoPoint(lat, lng);
            boundsEnd = new GeoPoint(lat, lng);
        } else {
            boundsStart = new GeoPoint(Math.min(boundsStart.lat, lat), Math.min(boundsStart.lng, lng));
            boundsEnd = new GeoPoint(Math.max(boundsEnd.lat, lat), Math.max(boundsEnd.lng, lng));
        }
    }
}
