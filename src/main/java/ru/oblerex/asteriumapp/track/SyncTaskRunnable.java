/*
 * Walks the report's days and actions in order and requests the route of each move that has none.
 * It links each route and its move in both directions, then broadcasts an id that TrackFragmentIds
 * maps back to the route.
 */
package ru.oblerex.asteriumapp.track;

import android.content.Intent;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;

/**
 * Loads the route of every move of a track report, one move at a time, and announces each with
 * "Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS" (extras "oid" and "trackFragmentId"). Must run off
 * the main thread, since Core.requestTrackPoints blocks until the server answers. Stops when
 * interrupted or when the report is no longer Core's current task.
 */
public class SyncTaskRunnable implements Runnable {

    private final SyncTask task;

    public SyncTaskRunnable(SyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        long oid = task.data.oid;
        for (TrackDay day : task.days) {
            for (TrackAction action : day.actions) {
                // This check runs before each request, so a stop takes effect within one server
                // call. It compares by identity, so a newer report with equal content still ends
                // this run.
                if (Thread.currentThread().isInterrupted() || Core.getInstance().getCurrentTask() != task) {
                    return;
                }
                // Parks, null entries and moves that already have a route are skipped. A run
                // started again therefore resumes where the last one stopped.
                if (!(action instanceof MoveAction) || null != ((MoveAction) action).route) {
                    continue;
                }
                MoveAction move = (MoveAction) action;
                RouteReport route = Core.getInstance().requestTrackPoints(oid, move.startTime, move.stopTime);
                // A null route leaves the move without a route and sends nothing, so a later run
                // asks for it again.
                if (null != route) {
                    route.action = move;
                    move.route = route;
                    Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS");
                    intent.putExtra("oid", oid);
                    intent.putExtra("trackFragmentId", TrackFragmentIds.idFor(route));
                    MyApp.sendLocal(intent);
                }
            }
        }
    }
}
