/*
 * Serializable wrapper around a list of ids; the list passed in is stored and returned as is.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class IdList implements Serializable
{

    private List<Long> ids;

    public IdList(List<Long> ids)
    {
        this.ids = ids;
    }

    public List<Long> getIds()
    {
        return ids;
    }

}
