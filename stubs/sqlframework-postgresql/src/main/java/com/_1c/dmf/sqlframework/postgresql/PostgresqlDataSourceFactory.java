/*
 * Stand-in for the SQL framework's PostgreSQL data source factory. It builds no SQL, so it finds no
 * connection broken and never calls the handler for one.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sqlframework.IDataSource;

import java.sql.Connection;
import java.util.function.Consumer;

import javax.sql.DataSource;

/**
 * Makes framework data sources on PostgreSQL.
 */
public final class PostgresqlDataSourceFactory {

	private PostgresqlDataSourceFactory() {
	}

	/**
	 * @param dataSource the JDBC data source whose connections the result hands out
	 * @param brokenConnectionHandler takes a connection found broken
	 * @return a framework data source that sorts NULLs first
	 */
	public static IDataSource createWithNullFirst(DataSource dataSource, Consumer<Connection> brokenConnectionHandler) {
		return dataSource::getConnection;
	}
}
