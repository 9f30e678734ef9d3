/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * hands out process-wide unique integer ids.
 */
package ru.oblerex.dialog;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class OblerexApp extends Application {

    private static Context appContext;
    // Counter for generated ids, starting above 1000
    private static final AtomicInteger idCounter = new AtomicInteger(1000);

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Increments before returning, so the first id handed out is 1001.
     */
    public static int nextId() {
        return idCounter.incrementAndGet();
    }
}
