/*
 * Holds one period's report as public mutable fields, with no checks or logic of its own. Whoever
 * fills it sets every value, and readers take the values exactly as they were set.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import ru.oblerex.asteriumapp.core.GeoPoint;

/**
 * Summary of one track period of an object: totals and end points. Durations and distances are as
 * the server sends them.
 */
public class TrackReportData {

    public Date fromDate;
    public Date toDate;
    public long oid;
    public String tzOffset;
    public double avgSpeed;
    public long parkCount;
    public long moveCount;
    public long moveDuration;
    public long parkDuration;
    public long routeDuration;
    public long moveDistance;
    public GeoPoint startPoint;
    public GeoPoint stopPoint;
}
