package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

/**
 * Gets the photo loaded for an avatar id; bitmap may be null.
 */
public interface BitmapCallback {
    public void onBitmapLoaded(String avatarId, Bitmap bitmap);
}
