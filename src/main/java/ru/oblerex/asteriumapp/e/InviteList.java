/*
 * Carries the pending invites map, keyed by Long, as one Serializable value that can travel inside
 * an Intent extra.
 */
package ru.oblerex.asteriumapp.e;

import java.io.Serializable;
import java.util.Map;

public class InviteList implements Serializable {
    private final Map<Long, PendingInvite> invites;

    public InviteList(Map<Long, PendingInvite> invites) {
        this.invites = invites;
    }

    public Map<Long, PendingInvite> getInvites() {
        return invites;
    }
}
