/*
 * Tagged value with an id and a numeric type code, built through factory methods that each set the
 * type and fill one payload field. Text goes to text (types 1, 4, 5, 6), plain numbers and
 * timestamps go to longValue (2, 3), and counts, durations and amounts go to altValue (7, 9, 10).
 * The other payload fields stay null, so readers choose the field by type.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

public class TypedValue implements Serializable
{

    public final long id;
    public final int type;
    /**
     * Each payload field is nullable, and only the one that matches type is set.
     */
    public String text = null;
    public Long longValue = null;
    public Long altValue = null;

    public TypedValue(long id, int type)
    {
        this.id = id;
        this.type = type;
    }

    public static TypedValue ofText(long id, String text)
    {
        TypedValue v = new TypedValue(id, 1);
        v.text = text;
        return v;
    }

    public static TypedValue ofNumber(long id, long number)
    {
        TypedValue v = new TypedValue(id, 2);
        v.longValue = number;
        return v;
    }

    public static TypedValue ofTimestamp(long id, long ts)
    {
        // Timestamps share longValue with plain numbers and are told apart only by type 3.
        TypedValue v = new TypedValue(id, 3);
        v.longValue = ts;
        return v;
    }

    public static TypedValue ofLabel(long id, String code)
    {
        TypedValue v = new TypedValue(id, 4);
        v.text = code;
        return v;
    }

    public static TypedValue ofCode(long id, String code)
    {
        TypedValue v = new TypedValue(id, 5);
        v.text = code;
        return v;
    }

    public static TypedValue ofDescription(long id, String text)
    {
        TypedValue v = new TypedValue(id, 6);
        v.text = text;
        return v;
    }

    public static TypedValue ofCount(long id, long count)
    {
        TypedValue v = new TypedValue(id, 7);
        v.altValue = count;
        return v;
    }

    public static TypedValue ofDuration(long id, long duration)
    {
        TypedValue v = new TypedValue(id, 9);
        v.altValue = duration;
        return v;
    }

    public static TypedValue ofAmount(long id, long amount)
    {
        TypedValue v = new TypedValue(id, 10);
        v.altValue = amount;
        return v;
    }

}
