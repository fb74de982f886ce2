/*
 * Runs database work on the keyed executor, so tasks for the same key still run one at a time, and
 * each task gets its own connection. The submitted lambda opens a connection from the factory and
 * sets a network timeout if the connection has none. It then runs the task and commits, and it
 * closes the connection in every case. On failure it rolls back and passes SQL errors to a
 * settable handler.
 */
package cn.lanvalia.util.concurrent;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.db.ConnectionFactory;
import cn.lanvalia.util.db.IDbTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.function.Consumer;

import javax.sql.DataSource;

public class ConcurrentBusDbExecutor extends ConcurrentBusExecutor {

  private static final long serialVersionUID = 3106825658808470874L;

  private final ConnectionFactory connectionFactory;

  private Consumer<SQLException> sqlExceptionHandler = e -> { };

  public ConcurrentBusDbExecutor(int nThread, ConnectionFactory connectionFactory) {
    super(nThread);
    this.connectionFactory = connectionFactory;
  }

  /**
   * Default network timeout of 10 minutes (600000 ms), changed through timeout() before tasks are
   * submitted.
   */
  private long milliseconds = Duration.ofMinutes(10).toMillis();

  public ConcurrentBusDbExecutor timeout(Duration timeout) {
    this.milliseconds = timeout.toMillis();
    return this;
  }

  private Connection withTimeout(Connection conn) {
    try {
      // A timeout already set on the connection is kept; if the driver rejects either call, the
      // connection is returned unchanged.
      if (conn.getNetworkTimeout() <= 0) {
        conn.setNetworkTimeout(Runnable::run, (int) milliseconds);
      }
    } catch (SQLException ex) { } //ignore

    return conn;
  }

  public ConcurrentBusDbExecutor(int nThread, DataSource dataSource) {
    this(nThread, dataSource::getConnection);
  }

  public ConcurrentBusDbExecutor sqlExceptionHandler(Consumer<SQLException> sqlExceptionHandler) {
    this.sqlExceptionHandler = sqlExceptionHandler;
    return this;
  }

  public void accept(Long busKey, IDbTask dbTask) {

    accept(busKey, ()-> {
      Connection rollbackConn = null;

      try {
        rollbackConn = this.connectionFactory.getConnection();
        dbTask.accessDb(withTimeout(rollbackConn));
        rollbackConn.commit();
      } catch (Throwable ex) {
        ex.printStackTrace();
        // Rolled back before the connection is closed, as a driver may commit open work on close.
        LanvaliaUtil.Rollback(rollbackConn);
        if (ex instanceof SQLException) {
          // Only an SQLException reaches the handler; any other throwable is just printed after
          // the rollback.
          LanvaliaUtil.ExecuteWithCatchAny(() -> sqlExceptionHandler.accept((SQLException)ex));
        }
      } finally {
        LanvaliaUtil.Close(rollbackConn);
      }
    });
  }
}
