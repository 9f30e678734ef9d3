package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceBase implements Serializable
{

    public long id;
    public String name;
    public long createdTs;
    public boolean active;
    public String model;
    public String serial;

    protected Set<String> tags;
    protected Map<Long, HubLink> sensorValues = new ConcurrentHashMap<>();

    /**
     * reset() runs here, so tags is never null after construction.
     */
    public DeviceBase()
    {
        reset();
    }

    public int getTagCount()
    {
        return tags.size();
    }

    public int getSensorCount()
    {
        return sensorValues.size();
    }

    public void addTag(String tag)
    {
        tags.add(tag);
    }

    public void addSensor(long hubId, String address)
    {
        sensorValues.put(hubId, new HubLink(hubId, id, address));
    }

    public void removeSensor(long hubId)
    {
        sensorValues.remove(hubId);
    }

    /**
     * Replaces both collections with fresh concurrent ones rather than clearing them, so sets
     * handed out earlier keep their old contents.
     */
    public void reset()
    {
        tags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        sensorValues = new ConcurrentHashMap<>();
    }

    /**
     * This is the live set, not a copy.
     */
    public Set<String> getTags()
    {
        return tags;
    }

    public Map<Long, HubLink> getSensorValues()
    {
        return sensorValues;
    }

}
