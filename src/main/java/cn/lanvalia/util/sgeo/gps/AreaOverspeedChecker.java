/*
 * Detects stretches during which a bus is inside an overspeed-group scope while its speed is
 * outside that scope's allowed range, below num1 or above num2. It reports the start and the end
 * of each stretch through a stored procedure. State is kept per bus in an OverspeedState stored in
 * the bus's map under a fixed key, so fixes for one bus must be checked in time order. A move
 * straight from one violating scope into another reports nothing. The end reported is for the
 * scope where the stretch began.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.sgeo.geo.Scope;
import cn.lanvalia.util.sgeo.geo.ScopeGroup;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

// 区域超速 检测
public class AreaOverspeedChecker {

    private static final long serialVersionUID = 8801167335446322705L;
    
    private static AreaOverspeedChecker instance;
    
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized AreaOverspeedChecker getInstance() {
        if(instance == null) {
            instance = new AreaOverspeedChecker();
        }
        
        return instance;
    }
    
    private AreaOverspeedChecker() {
        
    }
    
    private ScopeGroup overspeedGroup() {
        return ScopeGroupFactory.of().group(ScopeGroup.OVERSPEED_GROUPID);
    }
    
    // 每车的区域状态 保存
    private static class OverspeedState {

        /**
         * Replaced at every start, before any end event can read it.
         */
        LocalDateTime fromTime = LocalDateTime.of(2000, 1, 1, 1, 1);
        Scope prevOverspeedScope = null;
        /**
         * Reset at a start and raised after every fix, including the starting fix. The speed of
         * the fix that ends a stretch is not counted in the end event.
         */
        private int speedMax;

        private void updateMaxSpeed(int gpsSpeed) {
            if (gpsSpeed > speedMax) {
                speedMax = gpsSpeed;
            }
        }
    }

    public void check(long busId, IGps gps, Connection conn) throws SQLException {
        BusState bus = BusFactory.getInstance().getBus(busId);
        // The cast relies on nothing else storing a different type under this key.
        OverspeedState areaState = (OverspeedState) bus.map.computeIfAbsent("OverspeedState", (k) -> new OverspeedState());
        
        LocalDateTime fromTime = areaState.fromTime;
        Scope prevScope = areaState.prevOverspeedScope;

        // Example: with num1 = 10 and num2 = 60, a speed of 70 or 5 matches the scope, while 40
        // does not.
        Scope scope = overspeedGroup().firstInside(gps, s -> gps.getSpeed() > s.num2() || gps.getSpeed() < s.num1());
        if (prevScope == null && scope != null) {
            AreaOverspeedEvent event = AreaOverspeedEvent.Builder.of().isStart(true).scopeId(scope.id()).build();
            dbProc(busId, gps, scope, event, conn);

            // 每次进入超速区域初始化
            areaState.fromTime = gps.getTime();
            areaState.speedMax = 0;
        } else if (prevScope != null && scope == null) {
            // Elapsed time from the fix that started the stretch to the first fix found outside
            // any violating scope.
            long seconds = Duration.between(fromTime, gps.getTime()).getSeconds();
            AreaOverspeedEvent event = AreaOverspeedEvent.Builder.of()
                    .isStart(false).scopeId(prevScope.id()).maxSpeed(areaState.speedMax).seconds(seconds)
                    .build();
            dbProc(busId, gps, prevScope, event, conn);
        }

        // This line is skipped when dbProc throws, so the transition is tried again on the next
        // fix.
        areaState.prevOverspeedScope = scope; //保存当前所在区域状态
        areaState.updateMaxSpeed(gps.getSpeed());
    }

    static void dbProc(long busId, IGps gps, Scope scopeInfo, AreaOverspeedEvent event, Connection conn) throws SQLException {
        // The int cast drops any fraction; for example, 60.9 is sent as 60.
        int speedLimitedMax = (int) scopeInfo.num2(); //超速的边界值

        CallableStatement statement = null;
        try {
            // Unlike the scope event call, no commit is issued here, so the caller's transaction
            // handling decides when this is stored.
            String sql = "CALL PK_SCOPE.EVENT_OVERSPEED (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            statement = conn.prepareCall(sql);
            int pos = 1;
            statement.setTimestamp(pos++, gps.timestamp()); //gpsTime, #GPS时间
            statement.setLong(pos++, busId); //busId, #车ID
            statement.setDouble(pos++, gps.gpsLng()); //lng, # GPS经度
            statement.setDouble(pos++, gps.gpsLat()); //lat, # GPS纬度
            statement.setInt(pos++, gps.getSpeed()); //speed, # 速度
            statement.setInt(pos++, gps.getAngle()); //direction, # 方向
            statement.setLong(pos++, event.areaId); //areaId, # 区域ID
            statement.setInt(pos++, speedLimitedMax); // #区域限制的超速速度值
            statement.setInt(pos++, event.isStart ? 0 : 1); //eventType, #0 start, 1 end
            statement.setLong(pos++, TimeUnit.MILLISECONDS.toSeconds(event.howlong)); //howlong, # 只有 eventType = 1 时才有效
            statement.setInt(pos++, event.maxSpeed); //maxSpeed # 只有 eventType = 1 时才有效
            statement.execute();
        } finally {
            LanvaliaUtil.Close(statement);
        }
    }

}
