/*
 * Carries a list of DialogMessage objects as one Serializable value; the list is kept by reference
 * and returned as is, so changes made through getMessages affect the wrapped list.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a page of dialog messages so it can travel as a Serializable intent extra.
 */
public class MessageList implements Serializable {

    private final List<DialogMessage> messages;

    public MessageList(List<DialogMessage> messages) {
        this.messages = messages;
    }

    public List<DialogMessage> getMessages() {
        return messages;
    }
}
