/*
 * Static JDBC helpers. Update and execute calls bind positional arguments through
 * PreparedStatementWithArgs, roll the connection back on any failure and rethrow as an unchecked
 * exception. Query calls feed each row to a RowHandler. The Stream methods map rows through a
 * throwing function and differ in whether the stream is consumed before or after the statement
 * closes.
 */
package cn.lanvalia.util.db;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.function.ExceptionFunction;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Objects;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DbUtil {
	private static final long serialVersionUID = 8761451535995732352L;

	private DbUtil() {
	}

	/**
	 * Does nothing for null; a failing rollback is only printed, so the caller still sees the
	 * original error.
	 */
	public static void Rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	
	public static int ExecuteUpdate(final Connection conn, final String sql, Object... args) {
		try (PreparedStatement smt = conn.prepareStatement(sql)) {
			return PreparedStatementWithArgs(smt, args).executeUpdate();
		} catch (Exception e) {
			Rollback(conn);
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}
	
	/**
	 * The caller owns smt, and it stays open here, unlike the String overload, which closes its
	 * own statement.
	 */
	public static int ExecuteUpdate(final Connection conn, 
			final PreparedStatement smt, Object... args) {
		try {
			return PreparedStatementWithArgs(smt, args).executeUpdate();
		} catch (Exception e) {
			Rollback(conn);
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/** 执行单条语句, 失败时回滚 */
	public static boolean Execute(final Connection conn, 
			final String sql, Object... args) {
		try (PreparedStatement smt = conn.prepareStatement(sql)) {
			return PreparedStatementWithArgs(smt, args).execute();
		} catch (Exception e) {
			Rollback(conn);
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/**
	 * A '?' count that differs from the argument count is only printed, and the call still runs.
	 * Every '?' character is counted, wherever it appears in the text.
	 */
	public static boolean ExecuteSimpleCall(final Connection conn,
			final String sql, Object... args) {
		int whyCnt = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				whyCnt++;
			}
		}
		int argCnt = args.length;
		if (whyCnt != argCnt) {
			System.out.println("\n!!!!!!!?Cnt=" + whyCnt + "<>argCnt" + argCnt + ", " + sql + Arrays.toString(args) + "\n\n");
		}
		try (CallableStatement smt = conn.prepareCall(sql)) {
			return PreparedStatementWithArgs(smt, args).execute();
		} catch (Exception e) {
			Rollback(conn);
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/**
	 * Rows are numbered from 0; the ExecuteQuery methods here call only rowHandle, never begin or
	 * finished.
	 */
	public static interface RowHandler {
		default void begin() {
		}

		void rowHandle(ResultSet rs, int index) throws Exception;

		default void finished(int count) {
		}
	}

	public static void ExecuteQuery(final Connection conn, final String query,
			RowHandler handler) {
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);) {
			ExecuteQuery(conn, rs, handler);
		} catch (SQLException e) {
			// SQL failures carry the query text; exceptions thrown by the handler are wrapped
			// inside the private overload instead.
			throw LanvaliaUtil.toRuntimeException(new SQLException(e.toString() + " when " + query, e));
		}
	}

	private static void ExecuteQuery(final Connection conn, final ResultSet rs,
			RowHandler handler) {
		// A null connection or result set means no rows and no error.
		if (conn == null || rs == null)
			return;
		try {
			int index = 0;
			while (rs.next()) {
				handler.rowHandle(rs, index++);
			}
		} catch (Exception e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/**
	 * Unlike the update methods, a failure here does not roll back; the result set closes along
	 * with the statement.
	 */
	public static void ExecuteQuery(final Connection conn, final String query,
			RowHandler handler, Object... args) {
		try (PreparedStatement smt = conn.prepareStatement(query)) {
			PreparedStatementWithArgs(smt, args);
			ResultSet rs = smt.executeQuery();
			int index = 0;
			while (rs.next()) {
				handler.rowHandle(rs, index++);
			}
		} catch (Exception e) {
			throw LanvaliaUtil.toRuntimeException(new SQLException(e.toString() + " when " + query, e));
		}
	}

	public static <S extends PreparedStatement> S 
		PreparedStatementWithArgs(S smt, Object... args)
			throws SQLException {
		int argIndex = 1;
		for (Object arg : args) {
			// Matches exact boxed types in order from parameter 1: (5, "a") becomes setInt(1, 5)
			// and setString(2, "a"). Any other type, such as BigDecimal or Boolean, throws
			// IllegalArgumentException.
			if (arg instanceof Integer) {
				smt.setInt(argIndex, (Integer) arg);
			} else if (arg instanceof Long) {
				smt.setLong(argIndex, (Long) arg);
			} else if (arg instanceof String) {
				smt.setString(argIndex, (String) arg);
			} else if (arg instanceof Timestamp) {
				smt.setTimestamp(argIndex, (Timestamp) arg);
			} else if (arg instanceof Double) {
				smt.setDouble(argIndex, (Double) arg);
			} else if (arg instanceof Float) {
				smt.setFloat(argIndex, (Float) arg);
			} else if (arg instanceof RowId) {
				smt.setRowId(argIndex, (RowId) arg);
			} else if (arg instanceof Short) {
				smt.setShort(argIndex, (Short) arg);
			} else if (arg instanceof Blob) {
				smt.setBlob(argIndex, (Blob) arg);
			} else if (arg == null) {
				smt.setObject(argIndex, null);// set null
			} else throw new IllegalArgumentException("index=" + argIndex + ", arg=" + arg);
			argIndex++;
		}
		return smt;
	}
	
	/* / ------------Stream -------------------- */
	public static <T> Stream<T> Stream(
			ResultSet rs, 
			ExceptionFunction<ResultSet, T> t) {
		// Lazy and sequential; rows mapped to null are dropped, and the result set is left open.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(LanvaliaUtil.IterableAdapter(rs).iterator(), 0), false)
			.map(t::applyWithThrowAny).filter(Objects::nonNull);
	}
	
	/** 注意:
	 * smt在方法返回前关闭, mapper需在返回前消费完流.
	 * */
	public static <T, R> R Stream(
			Connection conn, 
			ExceptionFunction<ResultSet, T> t,
			ExceptionFunction<Stream<T>, R> mapper, 
			String query, Object... args) {
		try (PreparedStatement smt = conn.prepareStatement(query)) {
			// The result of mapper is returned after the statement closes, so it must not be a
			// lazy view of the stream.
			return mapper.applyWithThrowAny(Stream(PreparedStatementWithArgs(smt, args).executeQuery(), t));
		} catch (Exception e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}
	
	public static <T> Stream<T> Stream(
			Connection conn, 
			ExceptionFunction<ResultSet, T> t, 
			String query, Object... args) {
		try (PreparedStatement smt = conn.prepareStatement(query)) {
			return Stream(PreparedStatementWithArgs(smt, args).executeQuery(), t)
			// 先收集到列表, smt关闭后仍可使用
				.collect(Collectors.<T>toList()).stream();
		} catch (SQLException e) {
			// Only SQLException is caught here; other failures from the row function pass through
			// unchanged.
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}
	
	
}
