/*
 * Keeps two maps in step, id to report and report to id. The class lock guards them because ids
 * are assigned on the loader thread, away from the main thread.
 */
package ru.oblerex.asteriumapp.track;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Gives route reports ids that can travel in intents, since a RouteReport cannot. Ids start at 1,
 * so 0 means none, and are not reused after reset().
 */
public final class TrackFragmentIds {

    private static final Map<Long, RouteReport> reports = new HashMap<>();
    /**
     * Keyed by identity, so two distinct reports never share an id, whatever their equals method
     * says.
     */
    private static final Map<RouteReport, Long> ids = new IdentityHashMap<>();
    /**
     * This counter is never reset, so an id from a stale intent finds nothing rather than a newer
     * report.
     */
    private static long lastId = 0;

    private TrackFragmentIds() {
    }

    /**
     * The same report always gets the same id until reset().
     */
    public static synchronized long idFor(RouteReport report) {
        Long id = ids.get(report);
        if (null == id) {
            id = ++lastId;
            ids.put(report, id);
            reports.put(id, report);
        }
        return id;
    }

    /**
     * Null for 0, an unknown id, or one from before reset().
     */
    public static synchronized RouteReport get(long id) {
        return reports.get(id);
    }

    public static synchronized void reset() {
        reports.clear();
        ids.clear();
    }
}
