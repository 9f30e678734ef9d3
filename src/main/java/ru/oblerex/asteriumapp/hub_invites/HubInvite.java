/*
 * Serializable pair of an invited skytag and a hub id, carried inside InviteList extras.
 */
package ru.oblerex.asteriumapp.hub_invites;

import java.io.Serializable;

public class HubInvite implements Serializable {
    public String skytag;
    public long hubId;
}
