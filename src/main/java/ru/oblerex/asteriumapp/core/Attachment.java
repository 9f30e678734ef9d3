/*
 * Immutable attachment of a hub message, built only through create, which parseAttachments calls
 * with the server's type and data strings.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * Attachment of a hub message: its type and data, as the server sends them.
 */
public class Attachment implements Serializable {

    public final String type;
    public final String data;

    private Attachment(String type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * The only way to build one, since the constructor is private; both values are kept as given,
     * null included.
     */
    public static Attachment create(String type, String data) {
        return new Attachment(type, data);
    }
}
