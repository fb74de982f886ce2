/*
 * Builds a polyline from added points, inserting points between each consecutive pair so
 * neighbours are spaced by the given meter value. Each inserted point is found by measuring the
 * great-circle distance to the next added point and moving that fraction of the way in longitude
 * and latitude. Inserting stops once the remaining gap is shorter than the spacing, so the last
 * gap before each added point may be shorter. build returns the internal list itself, so later
 * adds still change it.
 */
package cn.lanvalia.util.sgeo.geo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A equidistance-polyline Builder. point-to-point with a equalspacing.
 */
public class EquidistancePolylineBuilder {

    private static final long serialVersionUID = 11369096263413918L;

    /**
     * Creates a Builder.
     *
     * @param meter meter gap between 2 points
     * @return a PolylineBuilder
     */
    public static EquidistancePolylineBuilder of(int meter) {
        return new EquidistancePolylineBuilder(meter);
    }
    private final int meter;
    /**
     * The first point added is stored as is, with nothing inserted before it.
     */
    LinkedList<IGeoPoint> points = new LinkedList<>();

    private EquidistancePolylineBuilder(int meter) {
        this.meter = meter;
    }

    /**
     * Returns null once the target is closer than meters; otherwise, for a 250 m gap and 100 m
     * spacing, it moves 0.4 of the degree differences, with meters required positive for the
     * caller's loop to end.
     */
    private static IGeoPoint CreateNext(IGeoPoint previous, IGeoPoint targetPoint, int meters) {
        double distanceMeters = previous.metersTo(targetPoint);
        if (distanceMeters < meters) {
            return null;
        }
        double percent = meters / distanceMeters;
        return IGeoPoint.of(
                previous.gpsLng() + (targetPoint.gpsLng() - previous.gpsLng()) * percent,
                previous.gpsLat() + (targetPoint.gpsLat() - previous.gpsLat()) * percent);
    }

    /**
     * Endpoints excluded: for points 250 m apart and spacing 100 it yields points at about 100 and
     * 200 m, leaving a 50 m gap that add closes with point2.
     */
    private List<IGeoPoint> createMiddlePoints(IGeoPoint point1, IGeoPoint point2) {
        List<IGeoPoint> middlePoints = new ArrayList<>();
        IGeoPoint previous = point1;
        while (true) {
            IGeoPoint next = CreateNext(previous, point2, meter);
            if (next == null) {
                return middlePoints;
            }
            middlePoints.add(next);
            previous = next;
        }
    }

    /**
     * Adds the next point.
     *
     * @param point2 next point
     * @return self
     */
    public EquidistancePolylineBuilder add(IGeoPoint point2) {
        if (!points.isEmpty()) {
            IGeoPoint previous = points.getLast();
            List<IGeoPoint> middlePoints = this.createMiddlePoints(previous, point2);
            points.addAll(middlePoints);
        }
        points.add(point2);
        return this;
    }

    /**
     * Adds all the next points.
     *
     * @param points next points
     * @return self
     */
    public EquidistancePolylineBuilder addAll(List<IGeoPoint> points) {
        for (IGeoPoint point : points) {
            add(point);
        }
        return this;
    }

    /**
     * The live list, not a copy.
     */
    public List<IGeoPoint> build() {
        return points;
    }
}
