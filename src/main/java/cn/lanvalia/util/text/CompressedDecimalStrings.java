/*
 * Shortens a digit string to a fixed length by packing the overflow digits into its leading
 * characters. Each output character is one of the 100 dictionary symbols and stands for a low
 * digit and a high digit. decode reverses encode through the mapL and mapH tables.
 */
package cn.lanvalia.util.text;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;

/**
 * 数字压缩算法
 */
public class CompressedDecimalStrings {
	private static final String dict100 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-!\"#$%&'()*+,./:;<=>?@[\\]^`{|}~ \r\n\t\f\b";
	/**
	 * 编码算法
	 * @param limited 正文字符数量
	 * @param dec 要编码的字符串，需要是数字
	 * @return 返回长度限制后的低位+高位合并组成的新字符串
	 */
	public static String encode(int limited, String dec) {
		if (dec.length() <= limited) {
			return dec;
		}
		
		char[] buf = dec.substring(0,limited).toCharArray();
		char[] tail = dec.substring(limited).toCharArray();
		
		// 两个数字合成一个字典字符：低位为原字符，高位为尾部字符
		BiFunction<Character,Character,Character> com=(l,h)->{
			int index=(l-'0')+10*(h-'0');
			return dict100.charAt(index);
		};
		// Slots 0 and 1 carry the tens and units of the tail length, and slot 2+i carries tail
		// digit i, so limited must be at least the tail length plus 2. Example: encode(4,"123456")
		// keeps "1234" with tail "56", gives indices 1, 22, 53 and 64, and returns "1Mr!".
		buf[0]=com.apply(buf[0], (char)('0'+tail.length/10));
		buf[1]=com.apply(buf[1], (char)('0'+tail.length%10));
		for(int i=0;i<tail.length;i++){
			buf[2+i]=com.apply(buf[2+i], tail[i]);
		}
		return new String(buf);
	}
	/**
	 * 解码算法
	 * @param data
	 * @return
	 */
	public static String decode(String data) {
		StringBuilder ret = new StringBuilder(data.length() * 2);
		StringBuilder tail=new StringBuilder(data.length() * 2);
		IntUnaryOperator toIndex=pos->mapH.get(data.charAt(pos))-'0';
		int len=toIndex.applyAsInt(0)*10+toIndex.applyAsInt(1);
		// A length that cannot fit means the text was never packed, so it is returned unchanged.
		// Plain digits have high digit 0 and decode to themselves in any case.
		if(len>data.length()-2){
			return data;
		}
		for (int i = 0; i < data.length(); i++) {
			ret.append(mapL.get(data.charAt(i)));
		}
		for(int i=0;i<len;i++){
			tail.append(mapH.get(data.charAt(2+i)));
		}
		return ret.append(tail).toString();
	}

	private static final Map<Character, Character> mapL = new TreeMap<>();
	private static final Map<Character, Character> mapH = new TreeMap<>();

	static {

		// The symbol at index i*10+j maps to low digit j and high digit i.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				char ch = dict100.charAt(i * 10 + j);
				mapL.put(ch, dict100.charAt(j));
				mapH.put(ch, dict100.charAt(i));
			}
		}
	}
}
