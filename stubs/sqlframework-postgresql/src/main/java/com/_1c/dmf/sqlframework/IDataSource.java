/*
 * Stand-in for the SQL framework's data source, which here only hands out connections.
 */
package com._1c.dmf.sqlframework;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The framework's view of a database.
 */
public interface IDataSource {

	/**
	 * @return a connection that the caller closes
	 * @throws SQLException if no connection can be had
	 */
	Connection getConnection() throws SQLException;
}
