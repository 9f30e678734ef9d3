/*
 * Plain holder for a saved map zoom level and centre coordinates.
 */
package ru.oblerex.dialog;

public class MapPosition {
	public float zoom;
	public double latitude;
	public double longitude;
}
