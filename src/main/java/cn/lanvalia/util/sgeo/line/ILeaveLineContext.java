/*
 * Marker type for the context of a line-leaving event; it adds no methods.
 */
package cn.lanvalia.util.sgeo.line;

public interface ILeaveLineContext extends ILineEventContext{
}
