/*
 * Extends the connection context with the line, its up or down direction, the line side and the
 * bus stop tied to a line event.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.line.imp.LineBusstop;
import cn.lanvalia.util.sgeo.line.imp.LineSide;
import cn.lanvalia.util.sgeo.line.imp.Lowline;

public interface ILineEventContext extends IConnContext{

	Lowline getLowline();

	LineUpDown upDown();

	LineSide getLineSide();

	LineBusstop getBusstop();

}
