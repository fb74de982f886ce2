/*
 * Static helpers that join values with a delimiter through StringLinker and repeat a character or
 * text a given number of times. The StringBuilder forms append to the caller's buffer and return
 * it for chaining.
 */
package cn.lanvalia.util;

import cn.lanvalia.util.text.StringLinker;

/**
 * 字符串辅助类
 */
public class StringUtil {

	private static final long serialVersionUID = 1;

	private StringUtil() {}


	public static String join(CharSequence delimiter, Object... elements) {
		return StringLinker.of(delimiter).link(elements).toString();
	}

	public static StringBuilder repeat(int times,char ch,StringBuilder buf){
		// A times of zero or less appends nothing, so the result is empty.
		for(int i=0;i<times;i++){
			buf.append(ch);
		}
		return buf;
	}

	public static String repeat(int times,char ch){
		return repeat(times,ch,new StringBuilder()).toString();
	}

	public static StringBuilder repeat(int times,CharSequence msg,StringBuilder buf){
		for(int i=0;i<times;i++){
			buf.append(msg);
		}
		return buf;
	}

	public static String repeat(int times,CharSequence msg){
		return repeat(times,msg,new StringBuilder()).toString();
	}

}
