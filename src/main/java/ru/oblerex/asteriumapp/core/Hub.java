package ru.oblerex.asteriumapp.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Hub {

    public long hubId;
    public String name;

    private final Map<Long, HubLink> objectLinks = new ConcurrentHashMap<>();

    public void addObject(long objectId, String ownerSkytag) {
        objectLinks.put(objectId, new HubLink(objectId, hubId, ownerSkytag));
    }

    public void removeObject(long objectId) {
        objectLinks.remove(objectId);
    }
}
