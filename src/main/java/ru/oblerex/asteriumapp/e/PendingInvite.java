/*
 * A hub invite: the hub fields inherited from DeviceBase plus the user Avatar shown with it. The
 * copy constructor fills the hub fields and leaves user for the caller to set.
 */
package ru.oblerex.asteriumapp.e;

import java.io.Serializable;

import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.DeviceBase;

public class PendingInvite extends DeviceBase implements Serializable {
    public Avatar user;

    public PendingInvite() {
    }

    public PendingInvite(DeviceBase from) {
        this.id = from.id;
        this.name = from.name;
        this.description = from.description;
        this.userLimit = from.userLimit;

        this.users = from.getUsers();
        this.links = from.getLinks();
    }
}
