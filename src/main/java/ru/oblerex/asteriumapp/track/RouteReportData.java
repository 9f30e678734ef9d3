/*
 * Holds the key of a route request, the period and object id, which are fixed, plus the summary
 * that is filled in afterwards. RouteReport reads the start and stop points, which may be null, to
 * set its map bounds.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import ru.oblerex.asteriumapp.core.GeoPoint;

/**
 * Summary of the track points of an object between two dates.
 */
public class RouteReportData {

    public final Date fromDate;
    public final Date toDate;
    public final long oid;
    public Date beginTime;
    public Date endTime;
    public double avgSpeed;
    public long totalDuration;
    public long totalDistance;
    public GeoPoint startPoint;
    public GeoPoint stopPoint;

    public RouteReportData(Date fromDate, Date toDate, long oid) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.oid = oid;
    }
}
