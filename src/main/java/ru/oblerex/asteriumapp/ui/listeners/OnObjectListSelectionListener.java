/*
 * Callback that the object list calls with the id of the chosen object.
 */
package ru.oblerex.asteriumapp.ui.listeners;

/**
 * Implemented by the host activity of an object list: told which object was picked.
 */
public interface OnObjectListSelectionListener {

    void onObjectSelected(long objectId);
}
