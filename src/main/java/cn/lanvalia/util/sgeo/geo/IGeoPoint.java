package cn.lanvalia.util.sgeo.geo;

/**
 * A geo-point interface.
 */
public interface IGeoPoint {

    /**
     * Gets longitude.
     *
     * @return longitude
     */
    double gpsLng();

    /**
     * Gets latitude.
     *
     * @return latitude
     */
    double gpsLat();

    /**
     * Gets meters to other {@linkplain IGeoPoint}.
     *
     * @param another an other point
     * @return meters
     */
    default double metersTo(IGeoPoint another) {
        // Great-circle distance in metres on a sphere of radius EARTH_RADIUS_METER; swapping the
        // two points gives the same value.
        return GeoUtil.DisMeters(this, another);
    }

    /**
     * Creates a GeoPoint instance.
     *
     * @param lng longitude
     * @param lat latitude
     * @return a GeoPoint instance
     */
    static IGeoPoint of(double lng, double lat) {
        // Always returns a new GeoPoint.
        return new GeoPoint(lng, lat);
    }
}
