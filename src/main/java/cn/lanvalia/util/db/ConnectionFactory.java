package cn.lanvalia.util.db;

import cn.lanvalia.util.LanvaliaUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of connections, so dataSource::getConnection fits. Each call gives a new connection that
 * the caller closes.
 */
@FunctionalInterface
public interface ConnectionFactory {

	Connection getConnection() throws SQLException;

	/**
	 * Runs the task on a new connection and commits. On failure it rolls back and prints the error;
	 * the connection is always closed and nothing is thrown.
	 */
	default void acceptWithCatchAny(IDbTask task) {
		Connection conn = null;
		try {
			conn = getConnection();
			task.accessDb(conn);
			LanvaliaUtil.Commit(conn);
		} catch (Throwable e) {
			e.printStackTrace();
			LanvaliaUtil.Rollback(conn);
		} finally {
			LanvaliaUtil.Close(conn);
		}
	}
}
