package ru.oblerex.asteriumapp.api;

import java.io.Serializable;

/**
 * Serializable holder for an object's name and an optional custom code.
 */
public class ObjectInfo implements Serializable {

    public String name;

    public Long customCode;
}
