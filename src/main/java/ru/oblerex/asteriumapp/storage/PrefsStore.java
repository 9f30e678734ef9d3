/*
 * Keeps downloaded photos in memory, along with a map of the URL each id's photo came from.
 * registerUrl, and loadBitmap on the main thread, queue downloads on one background thread that
 * runs them one at a time in order. Off the main thread, loadBitmap downloads at once. Both maps
 * are concurrent because the loader thread writes them while callers read them.
 */
package ru.oblerex.asteriumapp.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.oblerex.dialog.Utils;

/**
 * User photos keyed by avatar id (the skytag). getBitmap only looks up photos already fetched;
 * downloads run on a background thread unless loadBitmap is called off the main thread.
 */
public class PrefsStore {

    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    private final Map<String, String> urls = new ConcurrentHashMap<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * The context is not kept.
     */
    public PrefsStore(Context context) {
    }

    /**
     * Null when no photo has been fetched for this id (or the id is null).
     */
    public Bitmap getBitmap(String id) {
        return null == id ? null : bitmaps.get(id);
    }

    /**
     * Records the photo URL of an id and fetches it in the background, so a later getBitmap finds
     * it. A URL already registered for the id is not fetched again.
     */
    public void registerUrl(String id, String url) {
        // put returns the previous URL, so a fetch is queued only when the id is new or its URL
        // changed. Registering the same URL twice queues only one fetch.
        if (null != id && null != url && !url.equals(urls.put(id, url))) {
            fetchLater(id, url);
        }
    }

    /**
     * Fetches the photo and keeps it under the id. Network access is not allowed on the main
     * thread, so there the fetch is queued and null returned; getBitmap finds the photo later.
     * Also null when the download fails.
     */
    public Bitmap loadBitmap(Context ctx, String id, String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerUrl(id, url);
            return null;
        }
        return fetch(id, url);
    }

    private void fetchLater(final String id, final String url) {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // The job runs later. If the id was registered with another URL in the meantime,
                // this job is skipped, so only the newest URL is fetched.
                if (url.equals(urls.get(id))) {
                    fetch(id, url);
                }
            }
        });
    }

    private Bitmap fetch(String id, String url) {
        Bitmap bitmap = Utils.downloadBitmap(url);
        // With a null id the bitmap is returned but not stored.
        if (null != id) {
            // On success the URL and bitmap are stored together. The two-argument remove below
            // forgets the URL only if the id still maps to it, so a newer registration survives.
            if (null != bitmap) {
                urls.put(id, url);
                bitmaps.put(id, bitmap);
            } else {
                // Forget a failed URL, so registering it again retries.
                urls.remove(id, url);
            }
        }
        return bitmap;
    }
}
