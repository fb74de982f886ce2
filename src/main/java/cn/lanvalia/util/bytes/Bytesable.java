/*
 * Objects write themselves into a BytesBuilder; toBytes collects that output from a fresh builder.
 */
package cn.lanvalia.util.bytes;

@FunctionalInterface
public interface Bytesable extends ToBytes {
	void toBytes(BytesBuilder builder);
	@Override
	default byte []toBytes(){
		BytesBuilder build=BytesBuilder.of();
		toBytes(build);
		return build.toBytes();
	}
}
