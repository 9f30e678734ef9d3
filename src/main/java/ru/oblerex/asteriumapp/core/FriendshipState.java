/*
 * Immutable friendship record for one other user, an Item so it can sit in an ItemList; friend and
 * requestSent are independent flags fixed by the constructor.
 */
package ru.oblerex.asteriumapp.core;

/**
 * Friendship state of the current user with one other user.
 */
public class FriendshipState extends Item {

    public final String skytag;
    public final String id;
    public final boolean friend;
    public final boolean requestSent;

    public FriendshipState(String skytag, String id, boolean friend, boolean requestSent) {
        this.skytag = skytag;
        this.id = id;
        this.friend = friend;
        this.requestSent = requestSent;
    }
}
