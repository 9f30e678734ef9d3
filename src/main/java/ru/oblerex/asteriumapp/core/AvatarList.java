/*
 * Serializable wrapper that carries a list of avatars and returns the same list it was given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class AvatarList implements Serializable {
    private final List<Avatar> avatars;

    public AvatarList(List<Avatar> avatars) {
        this.avatars = avatars;
    }

    public List<Avatar> getAvatars() {
        return avatars;
    }
}
