/*
 * Function that combines an int left and an int byteRet into an int result.
 */
package cn.lanvalia.util.bytes.function;

@FunctionalInterface
public interface IntByteOperator {
    int apply(int left, int byteRet);
}
