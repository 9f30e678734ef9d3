package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * Element of an ItemList.
 */
public class Item implements Serializable {
}
