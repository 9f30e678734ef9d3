/*
 * Holds the given list itself, not a copy, and offers no getter.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a page of hub messages so it can travel as a Serializable intent extra.
 */
public class HubMessageList implements Serializable {

    private final List<HubMessage> messages;

    public HubMessageList(List<HubMessage> messages) {
        this.messages = messages;
    }
}
