/*
 * Declares a single no-argument completion notification, onComplete.
 */
package ru.oblerex.asteriumapp.billing;

public interface Callback
{
    void onComplete();
}
