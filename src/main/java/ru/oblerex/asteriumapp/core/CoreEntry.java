package ru.oblerex.asteriumapp.core;

/**
 * Element of Core's entries list, which nothing fills or reads yet.
 */
public class CoreEntry {
}
