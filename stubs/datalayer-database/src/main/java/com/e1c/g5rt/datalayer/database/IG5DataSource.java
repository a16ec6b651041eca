/*
 * Stand-in for the runtime's data source, which here only hands out connections.
 */
package com.e1c.g5rt.datalayer.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database that a provider opened.
 */
public interface IG5DataSource {

	/**
	 * @return a connection that the caller closes
	 * @throws SQLException if no connection can be had
	 */
	Connection getConnection() throws SQLException;
}
