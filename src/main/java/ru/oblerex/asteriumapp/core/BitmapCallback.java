package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

/**
 * AvatarCache passes the avatar id as url, and bm may be null.
 */
public interface BitmapCallback {
    public void onBitmapLoaded(String url, Bitmap bm);
}
