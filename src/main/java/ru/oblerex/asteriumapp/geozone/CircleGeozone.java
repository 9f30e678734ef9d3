/*
 * Adds a radius to a geozone and overrides getRadius, so callers get metres instead of 0.
 */
package ru.oblerex.asteriumapp.geozone;

/**
 * A circle geozone: centre and radius in metres.
 */
public class CircleGeozone extends CachedObject {
	/**
	 * 0 until setRadius is called.
	 */
	private double radius;

	public CircleGeozone(long id, String name) {
		super(id, name);
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
