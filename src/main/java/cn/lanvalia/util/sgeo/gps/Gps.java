/*
 * Immutable GPS fix holding time, position, heading and speed; built by IGps.of and read through
 * the IGps accessors.
 */
package cn.lanvalia.util.sgeo.gps;

import java.time.LocalDateTime;

// A Global Positioning System
class Gps implements IGps  {

    private static final long serialVersionUID = 308455961378186L;

    private final int speed;
    private final int angle;
    private final double lng;
    private final double lat;
    private final LocalDateTime time;

    /**
     * Takes angle before speed, the same order as IGps.of.
     */
    public Gps(LocalDateTime time, double lng, double lat, int angle, int speed) {
        this.time = time;
        this.lng = lng;
        this.lat = lat;
        this.angle = angle;
        this.speed = speed;
    }

    @Override
    public LocalDateTime getTime()  {
        return time;
    }

    @Override
    public double gpsLng()  {
        return lng;
    }

    @Override
    public double gpsLat()  {
        return lat;
    }

    @Override
    public int getSpeed()  {
        return speed;
    }

    @Override
    public int getAngle()  {
        return angle;
    }

    @Override
    public String toString() {
        // Coordinates are always printed with six decimals (120.1 becomes 120.100000), and speed
        // comes before angle, the reverse of the constructor.
        return "Gps," + time+ "," + String.format("%.6f", lng) + "," + String.format("%.6f", lat) + "," + speed + "," + angle;
    }
}
