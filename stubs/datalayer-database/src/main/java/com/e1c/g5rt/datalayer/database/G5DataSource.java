/*
 * Stand-in for the runtime's data source: it hands out the SQL framework data source's connections.
 */
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sqlframework.IDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database opened by a provider, reached through the SQL framework.
 */
public final class G5DataSource implements IG5DataSource {

	private final IDataSource frameworkDataSource;

	/**
	 * @param provider the provider that opened the database; this stand-in does not keep it
	 * @param frameworkDataSource the SQL framework's data source on the database
	 */
	public G5DataSource(ClosableDatasourceProvider provider, IDataSource frameworkDataSource) {
		this.frameworkDataSource = frameworkDataSource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return frameworkDataSource.getConnection();
	}
}
