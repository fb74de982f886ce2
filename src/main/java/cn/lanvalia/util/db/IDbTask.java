/*
 * Unit of database work run against a supplied connection; may throw.
 */
package cn.lanvalia.util.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDbTask{
	
	void accessDb(Connection conn) throws SQLException, Exception;
	
}
