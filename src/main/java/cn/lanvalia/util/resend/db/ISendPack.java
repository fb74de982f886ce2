/*
 * Exposes a pack's target id, command code and serial number.
 */
package cn.lanvalia.util.resend.db;

public interface ISendPack {
    long busId();

    int packCmd();

    int packSerial();
}
