/*
 * Groups the actions of one day, between its start and stop times, in the order they were added.
 * Readers must skip null entries, as the history list does.
 */
package ru.oblerex.asteriumapp.track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackDay {

    public final Date startTime;
    public final Date stopTime;
    public final int dateLevel;
    /**
     * In server order. An action of an unknown type is kept as null.
     */
    public final List<TrackAction> actions = new ArrayList<>();

    public TrackDay(Date startTime, Date stopTime, int dateLevel) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.dateLevel = dateLevel;
    }

    public void addAction(TrackAction action) {
        actions.add(action);
    }
}
