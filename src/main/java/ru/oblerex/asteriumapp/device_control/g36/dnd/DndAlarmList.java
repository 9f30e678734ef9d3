/*
 * Wraps a list of DndModeInfo in a Serializable holder; the edit activity reads its list from the
 * "dndList" intent extra as this type.
 */
package ru.oblerex.asteriumapp.device_control.g36.dnd;

import java.io.Serializable;
import java.util.List;

import ru.oblerex.asteriumapp.core.DndModeInfo;

public class DndAlarmList implements Serializable {

    private final List<DndModeInfo> alarms;

    public DndAlarmList(List<DndModeInfo> alarms) {
        this.alarms = alarms;
    }

    public List<DndModeInfo> getAlarms() {
        return alarms;
    }
}
