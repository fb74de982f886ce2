/*
 * GPS fix contract that adds time, heading and speed to a geographic point, with a factory for the
 * package's implementation.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.sgeo.geo.IGeoPoint;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Global Positioning System
 */
public interface IGps extends IGeoPoint {

    LocalDateTime getTime();

    int getAngle();

    int getSpeed();

    /**
     * Converts the zone-less local time for JDBC parameters, as both checkers do when binding
     * event times.
     */
    default
    Timestamp timestamp() {
        return Timestamp.valueOf(getTime());
    }

    static IGps of(LocalDateTime time, double lng, double lat, int angle, int speed) {
        return new Gps(time, lng, lat, angle, speed);
    }

}
