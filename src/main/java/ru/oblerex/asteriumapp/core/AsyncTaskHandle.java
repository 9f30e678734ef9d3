/*
 * Holds the AsyncTask passed to setTask; cancel stops it with interruption allowed, so setTask
 * must come first.
 */
package ru.oblerex.asteriumapp.core;

import android.os.AsyncTask;

public class AsyncTaskHandle implements TaskHandle {
    private AsyncTask task = null;

    @Override
    public void setTask(AsyncTask task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        task.cancel(true);
    }
}
