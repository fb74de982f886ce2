/*
 * Deprecated, non-instantiable alias inheriting LanvaliaUtil's static helpers.
 */
package cn.lanvalia.util;

/**
 * 工具集合类
 */
@Deprecated
public class Util extends LanvaliaUtil{

	private static final long serialVersionUID = 11369096262707202L;

	private Util() {}


}
