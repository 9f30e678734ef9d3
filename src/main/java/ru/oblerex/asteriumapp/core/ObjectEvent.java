/*
 * Event record for a tracked object, parsed from a JSON object by fromJson and printed by
 * toString. The id, code and q keys are required, while area, zone, text, geozoneName and both
 * timestamps are optional and stay null when absent. fromJson does not set desc or tsLabel.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Событие объекта
 */
public class ObjectEvent implements Serializable
{

    public long id;
    /**
     * Boxed, so a missing area or zone can be told apart from zero.
     */
    public Long area;
    public Long zone;
    public long code;
    public String desc;
    public Date deviceTs;
    public Date ts;
    public int quality;
    public String geozoneName;

    public String tsLabel;
    public String text;

    public static ObjectEvent fromJson(JSONObject src) throws JSONException
    {
        ObjectEvent result = new ObjectEvent();
        // getLong throws JSONException when id is missing, and the same holds for code and q
        // below.
        result.id = src.getLong("id");
        if (src.has("area"))
        {
            result.area = src.getLong("area");
        }
        if (src.has("zone"))
        {
            result.zone = src.getLong("zone");
        }
        if (src.has("text"))
        {
            result.text = src.getString("text");
        }
        if (src.has("geozoneName"))
        {
            result.geozoneName = src.getString("geozoneName");
        }

        result.code = src.getLong("code");
        // Quality is stored under the short key "q".
        result.quality = src.getInt("q");
        if (src.has("deviceTs"))
        {
            // Timestamps arrive as milliseconds since the epoch.
            result.deviceTs = new Date(src.getLong("deviceTs"));
        }
        if (src.has("ts"))
        {
            result.ts = new Date(src.getLong("ts"));
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "ObjectEvent{" +
               "id=" + id +
               ", area=" + area +
               ", zone=" + zone +
               ", code=" + code +
               ", desc='" + desc + '\'' +
               ", deviceTs=" + deviceTs +
               ", ts=" + ts +
               ", q=" + quality +
               ", tsLabel='" + tsLabel + '\'' +
               ", text='" + text + '\'' +
               '}';
    }

}
