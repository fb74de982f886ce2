/*
 * Tracks, for one scope group, which scope each bus is in, and records each entry and exit through
 * a stored procedure call. check looks up the bus's remembered scope. If the bus had one and the
 * fix is now outside it, check records a leave and forgets the scope. If the bus had none, check
 * asks the group for the first scope containing the fix and records an enter. Checkers are created
 * lazily, one per group id, and each keeps its busMap across calls for all buses. A bus passing
 * straight from one scope into another gets its leave on one fix and its enter on a later fix.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.sgeo.geo.Scope;
import cn.lanvalia.util.sgeo.geo.ScopeGroup;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;
import cn.lanvalia.util.sgeo.line.AreaMoveAction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

//区域事件 检测
public class AreaEventChecker {

    private static final long serialVersionUID = 3607859424546611432L;

    //每个区域组 一个检测器
    private static final Map<Long, AreaEventChecker> GROUP_AREAEVENT_CHECKER_MAP = new ConcurrentSkipListMap<>();
    /**
     * Returns the checker stored for this group id, creating it from the id on first request.
     */
    public static AreaEventChecker of(long scopeGroupId) {
        return GROUP_AREAEVENT_CHECKER_MAP.computeIfAbsent(scopeGroupId, AreaEventChecker::new);
    }
    
    public static AreaEventChecker CHANGZHAN() {
        return of(ScopeGroup.CHANG_GROUPID);
    }
    
    public static AreaEventChecker CITY_AREA() {
        return of(ScopeGroup.CITYSCOPE_GROUPID);
    }

    
    private final long scopeGroupId;
    /**
     * Keyed by bus id; a missing entry means the bus is in no scope of this group.
     */
    private final ConcurrentMap<Long, Scope> busMap = new ConcurrentSkipListMap<>(); //区域事件检查， 车当前在哪个区域

    private AreaEventChecker(long scopeGroupId) {
        this.scopeGroupId = scopeGroupId;
    }

    private ScopeGroup scopeGroup() {
        // Looked up from the factory on every call rather than held in a field.
        return ScopeGroupFactory.of().group(scopeGroupId);
    }

    //注意 返回值可能为null
    private Scope currentScope(long busId) {
        return busMap.get(busId);
    }

    /**
     * The database call runs before busMap is updated. If it throws, the bus's remembered scope
     * stays as it was, and the same transition is reported again on its next fix.
     */
    public void check(Connection conn, long busId, IGps gps) throws SQLException {
        Scope cur = currentScope(busId); //当前所在区域

        ScopeGroupFactory.of();
        if (cur != null) { //曾经在区域内
            // While the bus stays inside its remembered scope, no other scope is considered, even
            // one that also contains the fix.
            if (!cur.inside(gps)) { //走出去了
                leaveScope(conn, busId, gps, cur);
                busMap.remove(busId);
            }
        } else { //之前不在区域内
            // When scopes overlap, only the one returned by firstInside is entered and remembered.
            Scope enterScope = scopeGroup().firstInside(gps);
            if (enterScope != null) { //进去了
                enterNextScope(conn, busId, gps, enterScope);
                busMap.put(busId, enterScope);
            }
        }
    }

    private void leaveScope(Connection conn, long busId, IGps gps, Scope cur) throws SQLException {
        dbProc(conn, busId, gps, cur, AreaMoveAction.LEAVE);
    }

    private void enterNextScope(Connection conn, long busId, IGps gps, Scope enterScope) throws SQLException {
        dbProc(conn, busId, gps, enterScope, AreaMoveAction.ENTER);
    }

    private void log(Object... items) {
        StringBuilder buf = new StringBuilder(1024);
        for (Object item : items) {
            buf.append(item);
        }
    }

    // 调用 PK_SCOPE.SCOPE_EVENT 存储过程， 处理事件
    private void dbProc(Connection conn, long busId, IGps gps, Scope scope, AreaMoveAction areaMoveAction) throws SQLException {
        log("PK_SCOPE.SCOPE_EVENT: ", busId, ", ", gps, ", ", areaMoveAction, ", ", scope);
        CallableStatement statement = null;
        try {
            // The ten placeholders are bound in the order below, which must match the procedure's
            // parameter order.
            String sql = "CALL PK_SCOPE.SCOPE_EVENT (?,?,?,?,?, ?,?,?,?,?) ";
            statement = conn.prepareCall(sql);
            int pos = 1;
            statement.setTimestamp(pos++, gps.timestamp()); //eventTime
            statement.setLong(pos++, scope.id()); //scopeId, #区域ID
            statement.setString(pos++, scope.name()); //scopeName, #区域名
            statement.setLong(pos++, scope.groupId()); //scopeGroupId, #区域分组id
            statement.setInt(pos++, areaMoveAction.getValue()); //eventId, #进出状态
            statement.setLong(pos++, busId); //gpsId
            statement.setDouble(pos++, gps.gpsLng()); //lng
            statement.setDouble(pos++, gps.gpsLat()); //lat
            statement.setInt(pos++, gps.getAngle());  //direction, #GPS方向
            statement.setInt(pos++, gps.getSpeed());    //speed, #GPS速度
            statement.execute();
            // Commits every pending statement on this connection, not just this call, so each
            // event is stored before check updates busMap.
            conn.commit();
        } finally {
            // Runs whether or not execute or commit throws.
            LanvaliaUtil.Close(statement);
        }
    }

}
