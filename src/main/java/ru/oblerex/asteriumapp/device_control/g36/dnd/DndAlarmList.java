package ru.oblerex.asteriumapp.device_control.g36.dnd;

import java.io.Serializable;
import java.util.List;

import ru.oblerex.asteriumapp.device_control.g36.dnd.DndMode;

/**
 * Wraps the list so it can travel as a Serializable intent extra.
 */
public class DndAlarmList implements Serializable {

    private final List<DndMode> alarms;

    public DndAlarmList(List<DndMode> alarms) {
        this.alarms = alarms;
    }

    public List<DndMode> getAlarms() {
        return alarms;
    }
}
