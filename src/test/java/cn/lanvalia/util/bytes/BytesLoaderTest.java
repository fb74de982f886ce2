/*
 * Checks BytesLoader, which reads fields one after another from bytes given as hex text, an array
 * or a hex text file. Each read advances a shared position, which can even be in the middle of a
 * byte.
 */
package cn.lanvalia.util.bytes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BytesLoaderTest {

	@Test
	void readsFieldByField() {
		BytesLoader in = BytesLoader.of("1234FFFE1234A5");
		// 1234 read big-endian is 4660, and the following FFFE read as signed is -2.
		assertEquals(4660, in.loadInt(2));
		assertEquals(-2, in.loadSignedInt(2));
		assertEquals(1234L, in.loadBcd(2));
		// A5 is 1010_0101: the first three bits, 101, give 5, and the remaining five, 00101, also
		// give 5.
		assertEquals(5, in.loadBitsAsInt(3));
		assertEquals(5, in.loadBitsAsInt(5));
		assertEquals(0, in.remainBytesCount());
		// Two bytes are asked for while only one remains, so loadInteger returns null instead of a
		// value.
		assertNull(BytesLoader.of("01").loadInteger(2));
	}

	@Test
	void byteOrderLengthPrefixAndBadInput() {
		byte[] le = BytesBuilder.LittleEndian().addNum(2, 0x1234L).toBytes();
		assertEquals(0x1234, BytesLoader.LittleEndian(le).loadInt(2));

		BytesLoader outer = BytesLoader.of("02AABB03");
		// -1 reads a one-byte length prefix (02) and hands the next two bytes to a nested loader,
		// and the outer loader continues at 03.
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, outer.loadBytesLoader(-1).loadRemainBytes());
		assertEquals(3, outer.loadInt(1));

		// 1A is not a pair of decimal digits, so it is not valid BCD.
		assertThrows(NumberFormatException.class, () -> BytesLoader.of("1A").loadBcd(1));
		BytesLoader bits = BytesLoader.of("F0FF");
		bits.loadBit();
		// After one bit the position is inside a byte, so a whole-byte read is rejected.
		assertThrows(IllegalArgumentException.class, bits::loadByte);
	}

	@Test
	void hexFileSkipsCommentsFromHashOn(@TempDir Path dir) throws Exception {
		// Text from # to the end of a line is skipped, as are lines made only of #.
		Path file = Files.write(dir.resolve("pack.hex"), Arrays.asList("#", "7E 01 # head", "####", "02 7E"));
		assertEquals("7E01027E", HexUtil.BytesToHex(BytesLoader.ofHexFile(file).loadRemainBytes()));
	}
}
