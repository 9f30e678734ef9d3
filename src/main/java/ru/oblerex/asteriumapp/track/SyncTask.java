/*
 * Pairs a report summary with its days, kept in the order addDay receives them. SyncTaskRunnable
 * walks these days and their actions to attach routes.
 */
package ru.oblerex.asteriumapp.track;

import java.util.ArrayList;
import java.util.List;

/**
 * Track report of one object for one period: its summary and its days of park and move actions.
 * SyncTaskRunnable fills in the routes of the moves.
 */
public class SyncTask {

    public final TrackReportData data;
    public final List<TrackDay> days = new ArrayList<>();

    public SyncTask(TrackReportData data) {
        this.data = data;
    }

    public void addDay(TrackDay day) {
        days.add(day);
    }
}
