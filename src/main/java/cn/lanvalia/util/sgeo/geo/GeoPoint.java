/*
 * Immutable longitude and latitude pair made by IGeoPoint.of; toString prints both with six
 * decimals.
 */
package cn.lanvalia.util.sgeo.geo;

class GeoPoint implements IGeoPoint {

    private static final long serialVersionUID = 8092446122882424833L;

    private final double lng;
    private final double lat;

    public GeoPoint(double lng, double lat) {

        this.lng = lng;
        this.lat = lat;
    }

    @Override
    public double gpsLng() {
        return lng;
    }

    @Override
    public double gpsLat() {
        return lat;
    }

    @Override
    public String toString() {
        return "GeoPoint(" + String.format("%.06f", lng) + "," + String.format("%.06f", lat) + ")";
    }

}
