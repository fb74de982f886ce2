package cn.lanvalia.util.sgeo.line.imp;

import cn.lanvalia.util.sgeo.geo.Scope;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;
import cn.lanvalia.util.sgeo.gps.IGps;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 线路一侧的一个站点
 */
public class LineBusstop {
	/**
	 * One instance per GPS_LOWLINE_BUSSTOP row, so stops are compared with ==. The stop's area is
	 * the scope whose SCOPE_NO is the BUSSTOP_NO.
	 */
	private static final long serialVersionUID = 1L;
	public static final LineBusstop NULL = new LineBusstop(0, -1);//没有站点
	private final long busstopId;
	private final int busstopSerial;
	private volatile boolean scopeReloaded = false;

	LineBusstop(long busstopId, int busstopSerial) {
		this.busstopId = busstopId;
		this.busstopSerial = busstopSerial;
	}

	public long getBusstopId() {
		return busstopId;
	}

	public int getBusstopSerial() {
		return busstopSerial;
	}

	/**
	 * A scope ScopeGroupFactory does not hold yet is loaded through conn, once; a stop without a
	 * scope is never inside.
	 */
	public boolean inside(IGps gps, Connection conn) throws SQLException {
		if(this==NULL) {
			return false;
		}
		ScopeGroupFactory scopeFact = ScopeGroupFactory.of();
		Scope scope = scopeFact.scope(busstopId);
		if(scope==null && !scopeReloaded) {
			scopeFact.reloadScope(conn, busstopId);
			scopeReloaded = true;
			scope = scopeFact.scope(busstopId);
		}
		return scope!=null && scope.inside(gps);
	}

	@Override
	public String toString() {
		return "{busstop"+busstopId+",serial:"+busstopSerial+"}";
	}
}
