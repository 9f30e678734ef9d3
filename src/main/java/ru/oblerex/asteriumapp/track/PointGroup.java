/*
 * Holds an ordered, growable list of route points. RouteReport reads the list only at the moment
 * the group is added to it.
 */
package ru.oblerex.asteriumapp.track;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of consecutive route points.
 */
public class PointGroup {

    public final List<RoutePoint> points = new ArrayList<>();

    public void addPoint(RoutePoint point) {
        points.add(point);
    }
}
