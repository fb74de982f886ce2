/*
 * An unchangeable record of one area overspeed start or end, made through Builder; scopeId sets
 * the area id, and the duration is given in seconds but kept in milliseconds.
 */
package cn.lanvalia.util.sgeo.gps;

import java.util.concurrent.TimeUnit;

// 区域超速事件
class AreaOverspeedEvent {

    private static final long serialVersionUID = 1L;

    final long areaId;
    final boolean isStart; // true 进入超速, false 结束超速
    final long howlong; // 超速持续的毫秒数, 只在结束时有值
    final int maxSpeed; // 超速期间的最高速度, 只在结束时有值

    /**
     * Copies the builder's fields, so later builder calls do not change an event already built.
     */
    private AreaOverspeedEvent(Builder builder) {
        this.areaId = builder.areaId;
        this.isStart = builder.isStart;
        this.howlong = builder.howlong;
        this.maxSpeed = builder.maxSpeed;
    }

    /**
     * Unset values stay 0 or false.
     */
    static class Builder {
        private long areaId;
        private boolean isStart;
        private long howlong;
        private int maxSpeed;

        static Builder of() {
            return new Builder();
        }

        Builder isStart(boolean isStart) {
            this.isStart = isStart;
            return this;
        }

        Builder scopeId(long scopeId) {
            this.areaId = scopeId;
            return this;
        }

        Builder maxSpeed(int maxSpeed) {
            this.maxSpeed = maxSpeed;
            return this;
        }

        /**
         * seconds(5) stores howlong 5000; for huge counts TimeUnit saturates at Long.MAX_VALUE
         * instead of overflowing.
         */
        Builder seconds(long seconds) {
            this.howlong = TimeUnit.SECONDS.toMillis(seconds);
            return this;
        }

        AreaOverspeedEvent build() {
            return new AreaOverspeedEvent(this);
        }
    }
}
