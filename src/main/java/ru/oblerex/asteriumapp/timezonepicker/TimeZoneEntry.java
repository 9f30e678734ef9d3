/*
 * Holds one time zone choice as three public strings. The constructor sets them, and callers can
 * still change them afterwards.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import java.io.Serializable;

/**
 * One time zone of the bundled list: the zone id and the text shown for it. It is returned as the
 * picker's "tz" result, so it is Serializable.
 */
public class TimeZoneEntry implements Serializable {
    public String displayName;
    public String id;
    public String offsetLabel;

    public TimeZoneEntry(String displayName, String id, String offsetLabel) {
        this.displayName = displayName;
        this.id = id;
        this.offsetLabel = offsetLabel;
    }
}
