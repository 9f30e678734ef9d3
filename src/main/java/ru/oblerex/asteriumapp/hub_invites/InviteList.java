/*
 * Serializable wrapper that lets a list of HubInvite travel as one intent extra. getInvites
 * returns the list it was given, not a copy.
 */
package ru.oblerex.asteriumapp.hub_invites;

import java.io.Serializable;
import java.util.List;

public class InviteList implements Serializable {
    private final List<HubInvite> invites;

    public InviteList(List<HubInvite> invites) {
        this.invites = invites;
    }

    public List<HubInvite> getInvites() {
        return invites;
    }
}
