/*
 * Describes an area entry: which scope was entered and when.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.geo.Scope;

import java.time.LocalDateTime;

public interface IAreaReachEventContext {
	LocalDateTime getReachTime();
	
	Scope getScopeInfo();
}
