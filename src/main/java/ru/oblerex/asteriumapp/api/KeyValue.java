package ru.oblerex.asteriumapp.api;

/**
 * Pair of two strings fixed at construction; either one may be null.
 */
public class KeyValue {

    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
