/*
 * Serializable wrapper around a list of Item objects; the list passed in is stored and returned as
 * is.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class ItemList implements Serializable
{

    private final List<Item> items;

    public ItemList(List<Item> items)
    {
        this.items = items;
    }

    public List<Item> getItems()
    {
        return items;
    }

}
