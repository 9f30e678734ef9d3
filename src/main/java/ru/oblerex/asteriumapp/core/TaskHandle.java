/*
 * Lets a caller attach an AsyncTask and later cancel it.
 */
package ru.oblerex.asteriumapp.core;

import android.os.AsyncTask;

public interface TaskHandle {
    public void setTask(AsyncTask task);
    public void cancel();
}
