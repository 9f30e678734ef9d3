/*
 * Value object for a coordinate pair with optional metadata: the source channel code (0 GPS, 1
 * WiFi, 2 LBS, as Device assigns them), a fix timestamp, an accuracy and a placeholder flag that
 * Device sets when there is no GPS fix. The constructors differ only in which metadata they fill,
 * and fields not passed keep their defaults.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint implements Serializable
{

    public double lat;
    public double lng;

    public long source = 0;
    public boolean placeholder = false;
    public Date timestamp = null;
    public int accuracy = 0;

    public GeoPoint(double latitude, double longitude)
    {
        this.lat = latitude;
        this.lng = longitude;
    }

    public GeoPoint(double latitude, double longitude, long source)
    {
        this.lat = latitude;
        this.lng = longitude;
        this.source = source;
    }

    public GeoPoint(double latitude, double longitude, long source, int accuracy, Date ts)
    {
        this.lat = latitude;
        this.lng = longitude;
        this.source = source;
        this.timestamp = ts;
        this.accuracy = accuracy;
    }

    public GeoPoint(double latitude, double longitude, long source, Date ts)
    {
        this.lat = latitude;
        this.lng = longitude;
        this.source = source;
        this.timestamp = ts;
    }

    public GeoPoint(double latitude, double longitude, boolean placeholder)
    {
        this.lat = latitude;
        this.lng = longitude;
        this.placeholder = placeholder;
    }

    /**
     * Only lat and lon are read, so source, timestamp, accuracy and placeholder come back as
     * defaults; the longitude key is "lon", matching toJson.
     */
    public static GeoPoint fromJson(JSONObject src) throws JSONException
    {
        return new GeoPoint(
                src.getDouble("lat"),
                src.getDouble("lon"));
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("lat", lat);
        result.put("lon", lng);
        return result;
    }


    /**
     * Produces "lat,lng" text, e.g. 1.5 and 2.25 give "1.5,2.25"; the replace turns any comma
     * inside a number into a dot so the comma stays the only separator.
     */
    public String toUrlString()
    {
        return (lat + "").replace(",", ".")
               + ","
               + (lng + "").replace(",", ".");
    }

    public static final Formatter formatter = new Formatter(Locale.US);
}
