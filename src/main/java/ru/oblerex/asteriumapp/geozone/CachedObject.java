/*
 * Holds one geozone as a plain serializable record, so a whole zone, with its outline, covered
 * objects and alert flags, can be put in a Bundle. Fields are filled after construction through
 * the adders and setters, and the getters return the live collections rather than copies.
 */
package ru.oblerex.asteriumapp.geozone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.oblerex.asteriumapp.core.GeoPoint;

/**
 * A geozone of the account: its outline points (or centre), the objects it covers and its alerts.
 */
public class CachedObject implements Serializable, GeozoneItem {
	public long id;
	public String name;
	/**
	 * Insertion-ordered with no duplicates: adding an id that is already there changes nothing.
	 */
	public Set<Long> objectIds = new LinkedHashSet<>();
	/**
	 * Final and handed out as is, so callers add to it through addPoint or through the returned
	 * list.
	 */
	private final List<GeoPoint> points = new ArrayList<>();
	/**
	 * Null until set; the editor and the list check for that before they move the map.
	 */
	private GeoPoint center;
	private boolean affectAllUserObjects, enableLeaveAlert, enableEnterAlert;

	public CachedObject(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public GeoPoint getCenter() {
		return center;
	}

	/**
	 * Metres; 0 for a zone drawn by its outline points. CircleGeozone gives its radius.
	 */
	public double getRadius() {
		return 0;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void addPoint(GeoPoint point) {
		points.add(point);
	}

	public Set<Long> getObjectIds() {
		return objectIds;
	}

	public void addObject(long oid) {
		objectIds.add(oid);
	}

	public boolean isAffectAllUserObjects() {
		return affectAllUserObjects;
	}

	public void setAffectAll(boolean affectAll) {
		this.affectAllUserObjects = affectAll;
	}

	public boolean isEnableLeaveAlert() {
		return enableLeaveAlert;
	}

	public void setLeaveAlert(boolean leaveAlert) {
		this.enableLeaveAlert = leaveAlert;
	}

	public boolean isEnableEnterAlert() {
		return enableEnterAlert;
	}

	public void setEnterAlert(boolean enterAlert) {
		this.enableEnterAlert = enterAlert;
	}
}
