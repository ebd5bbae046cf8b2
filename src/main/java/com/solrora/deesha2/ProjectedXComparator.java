/*
 * Orders waypoints by ascending projectedX using Float.compareTo, so NaN values, including
 * unprojected ones, sort after all numbers.
 */
package com.solrora.deesha2;

import java.util.Comparator;

class ProjectedXComparator implements Comparator {
    public int compareProjectedX(Waypoint w1, Waypoint w2) {
        return Float.valueOf(w1.projectedX).compareTo(Float.valueOf(w2.projectedX));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareProjectedX((Waypoint) o1, (Waypoint) o2);
    }
}
