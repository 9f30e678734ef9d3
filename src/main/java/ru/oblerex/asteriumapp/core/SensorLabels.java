/*
 * Chooses which sensor rows to show for a Device and gives each row its label. sensorIdsFor picks
 * one of four fixed lists of sensor codes by the device's status. buildSensorItems pairs each code
 * with its label from sensorLabel in a PropertyItem. The static blocks fill the lists once when
 * the class is loaded. Code 0 is a filler slot with an empty label, and codes 6, 10 and any code
 * without a case also give an empty label.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.property.PropertyItem;

public class SensorLabels
{

    // списки кодов датчиков, подписи см. sensorLabel()
    private static final List<Integer> defaultSensors = new ArrayList<>();
    private static final List<Integer> warningSensors = new ArrayList<>();
    private static final List<Integer> okSensors = new ArrayList<>();
    private static final List<Integer> criticalSensors = new ArrayList<>();

    public static List<PropertyItem> buildSensorItems(Context context, Device device)
    {
        List<PropertyItem> result = new ArrayList<>();
        // List order is row order. Each list holds eight codes, so every status yields eight
        // items, including empty-label ones.
        for (int id : sensorIdsFor(device))
        {
            result.add(new PropertyItem(id, sensorLabel(context, id)));
        }
        return result;
    }

    public static List<Integer> sensorIdsFor(Device device)
    {
        // Status 400 picks warningSensors, 200 picks okSensors and 600 picks criticalSensors; any
        // other status, e.g. 0, gets defaultSensors. The shared static list itself is returned, so
        // changing it changes the rows for every device with that status.
        return (device.isWarning()
                ? warningSensors
                : (device.isOk()
                   ? okSensors
                   : (device.isCritical()
                      ? criticalSensors
                      : defaultSensors)));
    }


    /**
     * Unknown ids fall through the switch and keep the initial empty string.
     */
    public static String sensorLabel(Context context, int id)
    {
        String result = "";
        switch (id)
        {
            case 0:
                result = "";
                break;
            case 1:
                result = context.getString(R.string.abc_speed);
                break;
            case 5:
                result = context.getString(R.string.abc_power_supply);
                break;
            case 4:
                result = context.getString(R.string.abc_gps_signal);
                break;
            case 9:
                result = context.getString(R.string.abc_gsm_signal_level);
                break;
            case 7:
                result = context.getString(R.string.abc_battery_charge_level);
                break;
            case 11:
                result = context.getString(R.string.abc_satellites_count_prop);
                break;
            // Codes 6 and 10 set no text and leave the label empty.
            case 6:
                break;
            case 8:
                result = context.getString(R.string.abc_remove_sensor_state);
                break;
            case 10:
                break;
            case 3:
                result = context.getString(R.string.abc_board_voltage);
                break;
            case 12:
                result = context.getString(R.string.abc_step_count_prop);
                break;
            case 13:
                result = context.getString(R.string.abc_prop_temperature);
                break;
            case 2:
                result = context.getString(R.string.abc_ignition);
                break;
        }
        return result;
    }

    /**
     * Static blocks run in source order at class load, before any method can read the lists.
     */
    static
    {
        warningSensors.add(1);
        warningSensors.add(8);
        warningSensors.add(9);
        warningSensors.add(11);
        warningSensors.add(7);
        warningSensors.add(12);
        warningSensors.add(6);
        warningSensors.add(10);
    }

    static
    {
        okSensors.add(1);
        // The 0 entries fill slots that show with an empty label.
        okSensors.add(0);
        okSensors.add(5);
        okSensors.add(0);
        okSensors.add(7);
        okSensors.add(0);
        okSensors.add(6);
        okSensors.add(10);
    }

    static
    {
        defaultSensors.add(1);
        defaultSensors.add(2);
        defaultSensors.add(5);
        defaultSensors.add(3);
        defaultSensors.add(0);
        defaultSensors.add(0);
        defaultSensors.add(6);
        defaultSensors.add(10);
    }

    static
    {
        criticalSensors.add(1);
        criticalSensors.add(2);
        criticalSensors.add(5);
        criticalSensors.add(7);
        criticalSensors.add(13);
        criticalSensors.add(11);
        criticalSensors.add(6);
        criticalSensors.add(10);
    }

}
