/*
 * Callback that receives the avatars once they have been loaded.
 */
package ru.oblerex.asteriumapp.core;

import java.util.List;

public interface AvatarListener {
    public void onAvatarsLoaded(List<Avatar> list);
}
