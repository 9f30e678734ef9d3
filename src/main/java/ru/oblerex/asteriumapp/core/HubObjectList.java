/*
 * Serializable wrapper that carries a list of hub objects and returns the same list it was given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class HubObjectList implements Serializable {
    private final List<HubObject> items;

    public HubObjectList(List<HubObject> items) {
        this.items = items;
    }

    public List<HubObject> getItems() {
        return items;
    }
}
