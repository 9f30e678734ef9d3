/*
 * Caches icon bitmaps built by IconCatalog behind one shared instance, keyed by icon kind and the
 * icon index that a hue resolves to. getBitmap builds a bitmap on the first request for a key and
 * returns that same bitmap afterwards. recycleAll swaps in an empty map and then frees every
 * bitmap the old map held.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.icons.IconCatalog;

public class BitmapCache
{

    private static final BitmapCache instance = new BitmapCache();

    private Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public static BitmapCache getInstance()
    {
        return instance;
    }

    public Bitmap getBitmap(Context context, int kind, int hue)
    {
        int iconIndex = IconCatalog.iconIndexFor(hue);
        // Hues that map to the same icon index share one bitmap.
        String key = kind + "_" + iconIndex;
        // For example, kind 1 with a hue whose index is 3 looks up "1_3".
        Bitmap result = bitmaps.get(key);
        if (null == result)
        {
            result = IconCatalog.createBitmap(context, kind, iconIndex);
            bitmaps.put(key, result);
        }
        return result;
    }

    public void recycleAll()
    {
        // The map is swapped before recycling, so getBitmap calls made from here on fill a fresh
        // map instead of handing out bitmaps that are about to be recycled.
        Map<String, Bitmap> copy = this.bitmaps;
        this.bitmaps = new ConcurrentHashMap<>();
        for (Bitmap bitmap : copy.values())
        {
            bitmap.recycle();
        }
        copy.clear();
    }

}
