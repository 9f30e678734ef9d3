/*
 * Callback that receives a single true or false result.
 */
package ru.oblerex.asteriumapp.core;

public interface BooleanCallback {
    public void onResult(boolean result);
}
