package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * Link between an object and a hub it is shared with, and the skytag that shared it.
 */
public class HubLink implements Serializable {

    public final long objectId;
    /**
     * Id of the hub.
     */
    public final long sensorId;
    /**
     * Skytag of the user who shared the object.
     */
    public final String sensorName;
    public final String ownerSkytag;

    public HubLink(long objectId, long sensorId, String sensorName) {
        this.objectId = objectId;
        this.sensorId = sensorId;
        this.sensorName = sensorName;
        this.ownerSkytag = sensorName;
    }
}
