/*
 * Records that an object is shared with a hub and by which user; every field is final and set once
 * in the constructor.
 */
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
    public final long hubId;
    /**
     * Skytag of the user who shared the object.
     */
    public final String skytag;
    /**
     * Always equal to skytag, because the constructor fills both from the same argument.
     */
    public final String ownerSkytag;

    public HubLink(long objectId, long hubId, String skytag) {
        this.objectId = objectId;
        this.hubId = hubId;
        this.skytag = skytag;
        this.ownerSkytag = skytag;
    }
}
