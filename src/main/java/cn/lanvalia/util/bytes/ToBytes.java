/*
 * Supplies a byte array and derives hex text and a HexUtil message form from it.
 */
package cn.lanvalia.util.bytes;

@FunctionalInterface
public interface ToBytes {
	byte []toBytes();
	default String toHex(){
		return HexUtil.BytesToHex(toBytes());
	}
	default String toHexMessage(){
		return HexUtil.BytesToMessage(toBytes());
	}
}
