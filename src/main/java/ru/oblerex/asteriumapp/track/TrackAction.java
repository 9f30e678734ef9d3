package ru.oblerex.asteriumapp.track;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One step of a track day: a park or a move.
 */
public abstract class TrackAction {

    public final Date startTime;
    public final Date stopTime;

    protected TrackAction(Date startTime, Date stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    /**
     * Local date and time, e.g. "21.03.2017 14:05".
     */
    protected static String formatTime(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }
}
