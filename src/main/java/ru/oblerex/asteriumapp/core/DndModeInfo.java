/*
 * Holds a do-not-disturb window as a begin and an end hour and minute, defaulting to 22:00 through
 * 07:00. It converts the window to and from a JSON object with the same four keys.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Режим "Не беспокоить"
 */
public class DndModeInfo implements Serializable
{

    public int beginHour = 22;
    public int beginMinute = 0;
    public int endHour = 7;
    public int endMinute = 0;

    public String toString()
    {
        return "DndModeInfo{"
               + "beginHour='" + beginHour
               + ", beginMinute=" + beginMinute
               + ", endHour=" + endHour
               + ", endMinute=" + endMinute
               + '}';
    }

    /**
     * Every key is required: getInt throws JSONException if any key is missing or cannot be read
     * as an int, so no partly filled object is returned.
     */
    public static DndModeInfo fromJson(JSONObject src) throws JSONException
    {
        DndModeInfo result = new DndModeInfo();
        result.beginHour = src.getInt("beginHour");
        result.beginMinute = src.getInt("beginMinute");
        result.endHour = src.getInt("endHour");
        result.endMinute = src.getInt("endMinute");
        return result;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("beginHour", beginHour);
        result.put("beginMinute", beginMinute);
        result.put("endHour", endHour);
        result.put("endMinute", endMinute);
        return result;
    }

}
