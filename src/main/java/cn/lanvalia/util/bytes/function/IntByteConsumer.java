/*
 * Callback target that takes two int values, left and byteRet, and returns nothing.
 */
package cn.lanvalia.util.bytes.function;

@FunctionalInterface
public interface IntByteConsumer {
    void accept(int left, int byteRet);
}
