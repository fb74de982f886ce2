package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.sgeo.line.LineUpDown;
import cn.lanvalia.util.sgeo.line.imp.BusstopState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 单车的状态: 线路, 方向, 司机, 及检测器保存的值
public class BusState {

    private static final long serialVersionUID = 1L;
    /**
     * The key under which LineEventChecker keeps the bus's BusstopState.
     */
    private static final String LAST_BUSSTOP_KEY = "LAST_BUSSTOP_KEY";

    private final long busId;
    private volatile long lowlineId = 0; // 0: 不在线路上
    private volatile LineUpDown upDown = LineUpDown.LINE_UP;
    private volatile long driverId = 0;
    private volatile IGps leaveLineGps = null; // 离开线路时的点, 在线路内为null

    /**
     * Values kept by the checkers between fixes; getValue and setValue use this map.
     */
    final Map<String, Object> map = new ConcurrentHashMap<>();

    BusState(long busId) {
        this.busId = busId;
    }

    public long getBusId() {
        return busId;
    }

    public long getLowlineId() {
        return lowlineId;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public LineUpDown upDown() {
        return upDown;
    }

    public void switchLine(long lowlineId, LineUpDown upDown) {
        this.lowlineId = lowlineId;
        this.upDown = upDown;
    }

    public Object getValue(String key) {
        return map.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void setValue(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public IGps getLeaveLineGps() {
        return leaveLineGps;
    }

    public void setLeaveLineGps(IGps leaveLineGps) {
        this.leaveLineGps = leaveLineGps;
    }

    /**
     * Serial of the last stop reached on the current side, -1 while none.
     */
    public int getBusstopSerial() {
        Object state = map.get(LAST_BUSSTOP_KEY);
        if (state instanceof BusstopState) {
            return ((BusstopState) state).getBusstop().getBusstopSerial();
        }
        return -1;
    }
}
