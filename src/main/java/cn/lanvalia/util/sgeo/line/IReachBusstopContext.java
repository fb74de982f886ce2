/*
 * Context for reaching a bus stop; it redeclares getBusstop with the same return type.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.line.imp.LineBusstop;

public interface IReachBusstopContext extends ILineEventContext{

	@Override
	LineBusstop getBusstop();

}
