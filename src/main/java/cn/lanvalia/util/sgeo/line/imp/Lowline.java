package cn.lanvalia.util.sgeo.line.imp;

import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.sgeo.geo.Scope;
import cn.lanvalia.util.sgeo.geo.ScopeGroup;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;
import cn.lanvalia.util.sgeo.gps.IGps;
import cn.lanvalia.util.sgeo.line.LineUpDown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 线路: 上行和下行两侧, 及线路围栏
 */
public class Lowline {
	/**
	 * The fence is the LINESCOPE group scope whose num1 (EXT_NUM1) is this line's id; with several,
	 * the one with the smallest id.
	 */
	private static final long serialVersionUID = 1L;
	private final long id;
	private final LineSide upSide;
	private final LineSide downSide;
	private volatile boolean lineScopeReloaded = false;

	Lowline(long id, LineSide upSide, LineSide downSide) {
		this.id = id;
		this.upSide = upSide;
		this.downSide = downSide;
	}

	public long id() {
		return id;
	}

	public LineSide getLineSide(LineUpDown upDown) {
		return upDown==LineUpDown.LINE_DOWN ? downSide : upSide;
	}

	//另一侧
	public LineSide getNextLineSide(LineSide lineSide) {
		return getLineSide(lineSide.upDown().reverse());
	}

	public boolean existLineScope(Connection conn) throws SQLException {
		return lineScope(conn)!=null;
	}

	//点是否在线路围栏内, 没有围栏时为false
	public boolean inside(IGps gps, Connection conn) throws SQLException {
		Scope scope = lineScope(conn);
		return scope!=null && scope.inside(gps);
	}

	/**
	 * When ScopeGroupFactory holds no fence of this line yet, the fences are looked up and loaded
	 * through conn, once; later loads of the factory bring in fences added afterwards.
	 */
	private Scope lineScope(Connection conn) throws SQLException {
		Scope scope = loadedLineScope();
		if(scope==null && !lineScopeReloaded) {
			List<Long> scopeIds = new ArrayList<>();
			DbUtil.ExecuteQuery(conn, "SELECT SCOPE_NO FROM GPS_SCOPE_HEADER WHERE SCOPE_DISABLE=0 AND SCOPE_GROUP=? AND EXT_NUM1=? ORDER BY SCOPE_NO",
					(rs, rowIndex)-> scopeIds.add(rs.getLong("SCOPE_NO")), ScopeGroup.LINESCOPE_GROUPID, id);
			for(long scopeId : scopeIds) {
				ScopeGroupFactory.of().reloadScope(conn, scopeId);
			}
			lineScopeReloaded = true;
			scope = loadedLineScope();
		}
		return scope;
	}

	private Scope loadedLineScope() {
		for(Scope scope : ScopeGroupFactory.of().group(ScopeGroup.LINESCOPE_GROUPID).scopes()) {
			if(scope.num1()==id) {
				return scope;
			}
		}
		return null;
	}
}
