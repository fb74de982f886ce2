/*
 * Contract for a GPS handler that is configured from Properties, told when it is registered and
 * unregistered, and given points with a connection context.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.sgeo.line.IConnContext;

import java.util.Properties;

public interface IBusGpsListener {

    /*
     * 配置
     *
     */
    void config(Properties config);

    //  @监听与处理
    void handleBusGps(long busId, IGps gps, IConnContext connContext);

    // @注册监听器
    void registed();

    // @注销监听器
    void unregisted();
}
