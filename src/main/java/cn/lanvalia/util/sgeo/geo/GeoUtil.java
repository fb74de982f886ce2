package cn.lanvalia.util.sgeo.geo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <ul> Geo utility methods. <li>DisMeters. </li>
 * <li>GetDistance  </li><li>GetDistanceRad </li>
 * <li>PolygonFromCircleWith,PolygonFromCircleWith </li>
 *
 */
public final class GeoUtil {

    private final static long serialVersionUID = -8078555444382488053l;
    public static final double EARTH_RADIUS_KM = 6371.0D;
    public static final double EARTH_RADIUS_METER = EARTH_RADIUS_KM * 1000.0D;

    private GeoUtil() {
    }

    /**
     * Distance plus by meters.
     *
     * @param from point 1.
     * @param to point2
     * @return distance meters between 2 points.
     */
    public static double DisMeters(IGeoPoint from, IGeoPoint to) {
        return GetDistance(from.gpsLng(), from.gpsLat(), to.gpsLng(), to.gpsLat()) * 1000;
    }

    /**
     * Distance plus by kilometre.
     *
     * @param from point 1.
     * @param to point 2.
     * @return distance kilometre between 2 points, equal to
     * {@linkplain #GetDistance(double, double, double, double)}
     * @see #DisMeters(cn.lanvalia.util.sgeo.geo.IGeoPoint,
     * cn.lanvalia.util.sgeo.geo.IGeoPoint)
     */
    @Deprecated
    public static double GetDistance(IGeoPoint from, IGeoPoint to) {
        return GetDistance(from.gpsLng(), from.gpsLat(), to.gpsLng(), to.gpsLat());
    }

    /**
     * Distance plus by kilometre.
     *
     * @param geoL1 point1 lontitude
     * @param geoB1 point1 latitude
     * @param geoL2 point2 lontitude
     * @param geoB2 point2 latitude
     * @return distance kilometre
     * @see #DisMeters(cn.lanvalia.util.sgeo.geo.IGeoPoint,
     * cn.lanvalia.util.sgeo.geo.IGeoPoint)
     */
    @Deprecated
    public static double GetDistance(double geoL1, double geoB1, double geoL2, double geoB2) {

        return GetDistanceRad(Math.toRadians(geoL1), Math.toRadians(geoB1), Math.toRadians(geoL2), Math.toRadians(geoB2));
    }

    /**
     *
     * @param geoL1 point1 lontitude
     * @param geoB1 point1 latitude
     * @param geoL2 point2 lontitude
     * @param geoB2 point2 latitude
     * @return distance kilometre
     * @see #DisMeters(cn.lanvalia.util.sgeo.geo.IGeoPoint,
     * cn.lanvalia.util.sgeo.geo.IGeoPoint)
     */
    @Deprecated
    public static double GetDistanceRad(double geoL1, double geoB1, double geoL2, double geoB2) {

        // Spherical law of cosines on radian inputs, with longitude first in each pair.
        double val = Math.sin(geoB1) * Math.sin(geoB2) + Math.cos(geoB1) * Math.cos(geoB2) * Math.cos(geoL1 - geoL2);

        // For nearly identical points, rounding can push val slightly past 1, where acos would
        // return NaN.
        val = Math.max(Math.min(val, 1.0D), -1.0D);
        double radians = Math.acos(val);
        // Example: points 1 degree apart on the equator are about 111.19 km apart.
        return radians * EARTH_RADIUS_KM;
    }

    /**
     * Gets polygon gps points from a circle.
     *
     * @param center circle center
     * @param radiusMeters circle radius
     * @return a polygon composed of 12 points
     */
    public static List<IGeoPoint> PolygonFromCircleWith(IGeoPoint center, double radiusMeters) {
        return PolygonFromCircleWith(center, radiusMeters, 12);
    }

    /**
     * Gets polygon gps points from a circle.
     *
     * @param center circle center
     * @param radiusMeters circle radius
     * @param pointCnt number of polygon points
     * @return a polygon composed of pointCnt points
     */
    public static List<IGeoPoint> PolygonFromCircleWith(IGeoPoint center, double radiusMeters, int pointCnt) {
        // Converts the radius to an angle on the sphere: 1000 m is about 1.57e-4 rad, or 0.009
        // degrees of latitude.
        double radiusRadian = radiusMeters / EARTH_RADIUS_METER;
        // pointCnt 0 gives an empty list; a negative count throws from the ArrayList constructor.
        List<IGeoPoint> list = new ArrayList<>(pointCnt);
        for (int i = 0; i < pointCnt; i++) {
            // At i = 0 the point is due south of center; later points go east, north, then west.
            double radian = (Math.PI * 2 / pointCnt) * i;
            // A degree of longitude shrinks by cos(latitude), so the offset is widened to match.
            // At a pole the divisor is 0 and the result is not finite.
            double geoLDeta = center.gpsLng() + Math.toDegrees(Math.sin(radian) * radiusRadian / Math.cos(Math.toRadians(center.gpsLat())));
            double geoBDeta = center.gpsLat() - Math.toDegrees(Math.cos(radian) * radiusRadian);
            IGeoPoint point = IGeoPoint.of(geoLDeta, geoBDeta);
            list.add(point);
        }
        return Collections.unmodifiableList(list);
    }
}
