/*
 * Describes a hub that devices link to: its id, name, user limit and ownership, a set of user tags
 * and a map of HubLink entries keyed by linked object id. Both collections are concurrent. reset
 * replaces them with new empty ones, and the constructor uses it to set them up.
 */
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
    public long userLimit;
    public boolean myOwn;
    public String description;
    public String owner;

    protected Set<String> users;
    protected Map<Long, HubLink> links = new ConcurrentHashMap<>();

    /**
     * reset() runs here, so users is never null after construction.
     */
    public DeviceBase()
    {
        reset();
    }

    public int getUserCount()
    {
        return users.size();
    }

    public int getLinkCount()
    {
        return links.size();
    }

    public void addUser(String skytag)
    {
        users.add(skytag);
    }

    public void addLink(long objectId, String address)
    {
        // The argument order matches Device.addLink, with the linked object's id first and this
        // hub's id second; a repeated objectId replaces the earlier link.
        links.put(objectId, new HubLink(objectId, id, address));
    }

    public void removeLink(long objectId)
    {
        links.remove(objectId);
    }

    public void reset()
    {
        users = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        links = new ConcurrentHashMap<>();
    }

    public Set<String> getUsers()
    {
        // Returns the live set, so changes made by the caller show up in getUserCount.
        return users;
    }

    public Map<Long, HubLink> getLinks()
    {
        return links;
    }

}
