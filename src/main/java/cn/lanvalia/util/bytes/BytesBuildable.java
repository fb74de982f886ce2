/*
 * Serializes by letting the implementation fill a new BytesBuilder, then returning that builder's
 * bytes.
 */
package cn.lanvalia.util.bytes;

@FunctionalInterface
public interface BytesBuildable extends ToBytes {

    void toBytes(BytesBuilder builder);

    @Override
    default byte[] toBytes() {
        BytesBuilder build = BytesBuilder.of();
        this.toBytes(build);
        return build.toBytes();
    }

}
