/*
 * Callbacks for area entry and exit, which the comment below says are used to record events and
 * raise alarms.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.sgeo.geo.Scope;

import java.sql.Connection;

/*
 * 区域事件监听器，用于 记录事件及触发告警
 */
interface IAreaEventListener {
    /**
     * Receives the point, its id, the matched scope, its group id and a JDBC connection.
     */
    void enterArea(IGps gps, long busId, Scope scope, long scopeGroupId, Connection conn);

    void leaveArea();
}
