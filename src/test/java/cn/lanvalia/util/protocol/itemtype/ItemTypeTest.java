/*
 * Checks the item-type codec against hex byte strings. Each test builds an ItemType, loads bytes
 * through BytesLoader, and compares three things: toString, the hex written back by toBytes, and
 * the pipe-joined flat values. The hex and reloadFlat helpers close the loops. One writes an item
 * back to hex; the other flattens it into an IteratorBuilder and loads the flat values with the
 * same type. A pass therefore shows that bytes, text and flat rows agree.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemTypeTest {

	/**
	 * Writes into a fresh builder each call, so the returned hex holds only this item and can be
	 * compared with the input string.
	 */
	private static String hex(Item item) {
		BytesBuilder out = BytesBuilder.of();
		item.toBytes(out);
		return out.toHex();
	}

	/** Flattens the item as for a database row and loads the flat values back. */
	private static Item reloadFlat(ItemType type, Item item) {
		// The same type both flattens and loads, so load must consume the flat values in exactly
		// the order toFlatObject emitted them.
		IteratorBuilder<Object> flat = new IteratorBuilder<>();
		item.toFlatObject(flat);
		return type.load(flat.iterator());
	}

	@Test
	void parsesWritesShowsAndFlattensAStruct() {
		ItemType type = ItemType.STRUCT("s", ItemType.NUM(1, "a"), ItemType.NUM(2, "b"));
		Item item = type.load(BytesLoader.of("010203"));
		// The two-byte b reads 0203 big-endian as 2*256+3 = 515, while the one-byte a reads 01 as
		// 1.
		assertEquals("{a:1,b:515}", item.toString());
		assertEquals("010203", hex(item));
		assertEquals("1|515", item.formatFlatObjects());
		assertEquals("{a:1,b:515}", reloadFlat(type, item).toString());
	}

	@Test
	void everyFieldKindReadsAndWritesBack() {
		ItemType type = ItemType.STRUCT("all", ItemType.HEX(1, "h"), ItemType.BIN(1, "n"),
				ItemType.BITS(4, "x"), ItemType.BITS(4, "y"), ItemType.BCD(2, "bcd"), ItemType.SNUM(2, "sn"),
				new ComplementSignedNumberItemType(2, "cs"), ItemType.STR(3, "f"), ItemType.STR(-1, "v"),
				ItemType.STR(-1, "e"), ItemType.BYTES(2, "by"), ItemType.BCD_DATE("d"),
				ItemType.BCD_DATETIME("dt"), ItemType.CSTR);
		// Traced against the expected text: A5 splits into the 4-bit fields 10 and 5, 8005 is
		// sign-magnitude -5 while FFFE is two's-complement -2, 026869 is a length-prefixed "hi",
		// 00 an empty one, and 787900 a zero-ended "xy".
		String bytes = "1F05A51234" + "8005FFFE" + "616263" + "026869" + "00" + "AABB" + "240102"
				+ "240102030405" + "787900";
		Item item = type.load(BytesLoader.of(bytes));
		assertEquals("{h:0x1f,n:0b101,x:10,y:5,bcd:1234,sn:-5,cs:-2,f:abc,v:hi,e:,by:AABB,"
				+ "d:2024-01-02T00:00,dt:2024-01-02T03:04:05,CSTR:xy}", item.toString());
		assertEquals(bytes, hex(item));
	}

	@Test
	void numberRules() {
		// packed BCD both ways, sign-magnitude zero, scaled display
		assertEquals("1234", hex(ItemType.BCD(2, "b").create().setValue(1234L)));
		assertEquals("0000", hex(ItemType.SNUM(2, "z").create()));
		// 04B5 is 1205, and two decimal places show it as 12.05.
		assertEquals("12.05", ItemType.NUM(2, "t").小数位数(2).load(BytesLoader.of("04B5")).toString());
		// An item built from a double keeps the fraction, even on an integer type.
		assertEquals(2.7, new Item(ItemType.NUM(1, "n"), 2.7).doubleValue());
	}

	@Test
	void stringLengthRules() {
		// The fixed width of 4 pads "ab" with two 0x20 spaces on the right.
		assertEquals("61622020", hex(ItemType.STR(4, "s").create().setValue("ab")));
		// width 0 takes the rest of the input
		assertEquals("{n:7,r:abc}", ItemType.STRUCT("t", ItemType.NUM(1, "n"), ItemType.STR(0, "r"))
				.load(BytesLoader.of("07616263")).toString());
	}

	@Test
	void listRoundTrips() {
		ItemType list = ItemType.LIST("l", ItemType.NUM(1, "v"));
		// The leading 02 is the element count, and the flat form starts with that count too, so a
		// reload knows how many elements follow.
		Item item = list.load(BytesLoader.of("020A0B"));
		assertEquals("[10,11]", item.toString());
		assertEquals("2|10|11", item.formatFlatObjects());
		assertEquals("020A0B", hex(reloadFlat(list, item)));

		ItemType points = ItemType.LIST("pts", ItemType.NUM(1, "x"), ItemType.NUM(1, "y"));
		// With two field types each element becomes a struct, and the flat values follow the count
		// with the fields of each element in turn.
		Item pts = points.load(BytesLoader.of("0201020304"));
		assertEquals("[{x:1,y:2},{x:3,y:4}]", pts.toString());
		assertEquals("2|1|2|3|4", pts.formatFlatObjects());
		assertEquals("0201020304", hex(reloadFlat(points, pts)));
	}

	@Test
	void bytesFlattenAsHex() {
		// BYTES values flatten as uppercase hex text, both inside a list and inside a struct.
		assertEquals("2|DEAD|BEEF", ItemType.LIST("l", ItemType.BYTES(2, "b")).load(BytesLoader.of("02DEADBEEF")).formatFlatObjects());
		assertEquals("7|CAFE", ItemType.STRUCT("s", ItemType.NUM(1, "a"), ItemType.BYTES(2, "b")).load(BytesLoader.of("07CAFE")).formatFlatObjects());
	}

	@Test
	void paramMapRoundTrips() {
		ParamMapType type = new ParamMapType(1, "pm").headerSize(2)
				.add(1, ItemType.NUM(2, "speed")).add(2, ItemType.STR(0, "name"));
		// headerSize(2) gives the two-byte entry count 0003. Each entry is a key byte, a length
		// byte and that many value bytes, for example 01 02 0064 for speed 100. Key 3 has no
		// registered type, so it shows as key_0x3 with its raw FF.
		String bytes = "0003" + "01020064" + "02026869" + "0301FF";
		Item item = type.load(BytesLoader.of(bytes));
		assertEquals("{speed(0x1):100,name(0x2):hi,key_0x3:FF}", item.toString());
		assertEquals(bytes, hex(item));

		// After key 3 is removed, both the flat form and the rewritten header count two entries,
		// so the count comes from the map rather than from the loaded header.
		item.mapValue().remove(3L);
		assertEquals("2|1|100|2|hi", item.formatFlatObjects());
		Item back = reloadFlat(type, item);
		assertEquals("{speed(0x1):100,name(0x2):hi}", back.toString());
		assertEquals("0002" + "01020064" + "02026869", hex(back));
	}
}
