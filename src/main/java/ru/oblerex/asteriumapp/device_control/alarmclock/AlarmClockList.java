/*
 * Carries a list of AlarmClockInfo by reference: getAlarms returns the same list that was given to
 * the constructor, so changes made through either side show on both.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import java.io.Serializable;
import java.util.List;

import ru.oblerex.asteriumapp.core.AlarmClockInfo;

/**
 * Wraps the list so it can travel as a Serializable intent extra.
 */
public class AlarmClockList implements Serializable {

    private final List<AlarmClockInfo> alarms;

    public AlarmClockList(List<AlarmClockInfo> alarms) {
        this.alarms = alarms;
    }

    public List<AlarmClockInfo> getAlarms() {
        return alarms;
    }
}
