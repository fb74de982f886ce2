package cn.lanvalia.util.sgeo.geo;

/**
 * Plane coordinates of a geo-point in degrees: x is the longitude, y the latitude.
 */
final class XY {

    private static final long serialVersionUID = 1L;

    private final double x;
    private final double y;

    private XY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    static XY of(IGeoPoint gps) {
        return new XY(gps.gpsLng(), gps.gpsLat());
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }
}
