/*
 * Function that combines a long left and an int byteRet into a long result.
 */
package cn.lanvalia.util.bytes.function;

@FunctionalInterface
public interface LongByteOperator {
    long apply(long left, int byteRet);
}
