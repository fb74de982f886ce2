/*
 * Callback pair for entering and leaving, each given a JDBC connection and GPS readings.
 */
package cn.lanvalia.util.sgeo.geo;

import cn.lanvalia.util.sgeo.gps.IGps;

import java.sql.Connection;

public interface IGeoScopeEvent {

    void enter(Connection conn, IGps gps);

    void leave(Connection conn, IGps oldGps, IGps newGps);
}
