package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Avatar cache. Knows all the necessary information about avatars for showing
 * their bitmaps in UI.
 */
public class AvatarCache {

    /**
     * One eagerly created instance shared across the process.
     */
    private static final AvatarCache INSTANCE = new AvatarCache();

    /**
     * Concurrent map so several threads can read and write it. It rejects null keys, so an avatar
     * with a null id throws.
     */
    private final Map<String, Avatar> avatarMap = new ConcurrentHashMap<>();

    public static AvatarCache getInstance() {
        return INSTANCE;
    }

    private AvatarCache() {
    }

    /**
     * Only registers a URL when the store has no bitmap for that id. A later avatar with the same
     * id replaces the earlier one.
     */
    public void cacheAvatars(List<Avatar> avatars) {
        for (Avatar avatar : avatars) {
            avatarMap.put(avatar.id, avatar);
            if (avatar.url != null && Core.getInstance().getStore().getBitmap(avatar.id) == null)
                Core.getInstance().getStore().registerUrl(avatar.id, avatar.url);
        }
    }

    public void loadAvatars(Context ctx, List<Avatar> list, BitmapCallback callback) {
        for (Avatar avatar : list) {
            avatarMap.put(avatar.id, avatar);
            Bitmap bm = Core.getInstance().getStore().getBitmap(avatar.id);
            if (avatar.url != null && bm == null)
                bm = Core.getInstance().getStore().loadBitmap(ctx, avatar.id, avatar.url);
            // Called once per avatar. bm is null when nothing is stored and there is no url.
            callback.onBitmapLoaded(avatar.id, bm);
        }
    }

    public Avatar getAvatar(String avatarId) {
        return avatarMap.get(avatarId);
    }

    /**
     * Unknown ids count as not starred.
     */
    public Boolean isOnline(String avatarId) {
        Avatar avatar = avatarMap.get(avatarId);
        return avatar != null && avatar.online;
    }

    /**
     * Each reference is cleared before recycling, so no Avatar keeps a recycled bitmap. A failing
     * recycle does not stop the loop. Map entries remain.
     */
    public void recycleBitmaps() {
        for (Avatar avatar : avatarMap.values()) {
            Bitmap bm = avatar.bitmap;
            avatar.bitmap = null;
            if (bm != null)
                try {
                    bm.recycle();
                } catch (Exception ignored) {
                }
        }
    }
}
