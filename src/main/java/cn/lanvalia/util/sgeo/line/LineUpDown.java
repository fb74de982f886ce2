/*
 * Bus travel direction.
 */
package cn.lanvalia.util.sgeo.line;

/**
 * 公交车的方向
 */
public enum LineUpDown{
	LINE_UP,
	LINE_DOWN;
	/**
	 * 1 maps to LINE_DOWN and any other value to LINE_UP, matching the ordinal.
	 */
	public static LineUpDown parse(int val){
		return val != 1 ? LINE_UP : LINE_DOWN;
	}
	/**
	 * Codes 1 and 2: 2 maps to down, anything else to up.
	 */
	public static LineUpDown parseUp1Down2(int val){
		return val != 2 ? LINE_UP : LINE_DOWN;
	}
	/**
	 * LINE_UP gives 1 and LINE_DOWN gives 2.
	 */
	public int toUp1Down2(){
		return this.ordinal() + 1; 
	}
	public static LineUpDown reverse(LineUpDown previousUpDown){
		return previousUpDown==LineUpDown.LINE_UP ? LineUpDown.LINE_DOWN : LineUpDown.LINE_UP;
	}
	public LineUpDown reverse(){
		return reverse(this);
	}
}
