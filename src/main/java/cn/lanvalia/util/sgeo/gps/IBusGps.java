/*
 * Adds an identifier of generic type K to a GPS point.
 */
package cn.lanvalia.util.sgeo.gps;

/*
 * 带标识的Gps点
 */
public interface IBusGps<K> extends IGps {
    K getBusId();
}
