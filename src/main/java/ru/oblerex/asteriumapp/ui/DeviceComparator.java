/*
 * Sorts devices for display with a total order: case-insensitive name first, then deviceId as the
 * tie-breaker.
 */
package ru.oblerex.asteriumapp.ui;

import java.util.Comparator;

import ru.oblerex.asteriumapp.core.Device;

/**
 * Orders devices by name, ignoring case, and devices of the same name by id, so object lists keep
 * a stable order between refreshes.
 */
public class DeviceComparator implements Comparator<Device> {

    @Override
    public int compare(Device left, Device right) {
        // A null name counts as empty, so unnamed devices sort before all named ones instead of
        // throwing.
        String leftName = left.getName() == null ? "" : left.getName();
        String rightName = right.getName() == null ? "" : right.getName();
        int result = leftName.compareToIgnoreCase(rightName);
        if (result == 0) {
            // E.g. "Bus" with id 7 and "bus" with id 3 tie on name, so they sort as id 3, then id
            // 7.
            result = left.deviceId < right.deviceId ? -1 : (left.deviceId == right.deviceId ? 0 : 1);
        }
        return result;
    }
}
