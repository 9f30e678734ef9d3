/*
 * Serializable wrapper around a list of ObjectEvent entries; the list passed in is stored and
 * returned as is.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class ObjectEventList implements Serializable
{

    private final List<ObjectEvent> events;

    public ObjectEventList(List<ObjectEvent> events)
    {
        this.events = events;
    }

    public List<ObjectEvent> getEvents()
    {
        return events;
    }

}
