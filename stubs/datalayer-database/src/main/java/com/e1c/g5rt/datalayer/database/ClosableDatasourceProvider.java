/*
 * Stand-in for the runtime's base of database providers: the public operations, each running its
 * *Internal method, the mapping of failures, and the record of the initialization version.
 */
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.common.DatabaseType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

/**
 * Creates, opens, drops and closes the databases of one server kind.
 */
public abstract class ClosableDatasourceProvider implements AutoCloseable {

	/**
	 * How long a pooled connection may sit idle, in milliseconds.
	 */
	protected static final long DEFAULT_IDLE_TIMEOUT = 600_000;

	/**
	 * The version of the initialization that {@link #executeInitialization} records.
	 */
	protected static final int INITIALIZATION_VERSION = 1;

	/**
	 * @return whether this provider serves the connection
	 */
	public abstract boolean accept(IDatabaseConnectionInfo connectionInfo);

	public abstract DatabaseType getDatabaseType();

	public abstract IDBMSSpecificConversionsProvider getDatabaseSpecificConversionsProvider();

	protected abstract IG5DataSource createDataSourceInternal(IDatabaseConnectionInfo connectionInfo) throws DatabaseConnectionException;

	protected abstract void createDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

	protected abstract void dropDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

	protected abstract IDatabaseConnectionInfo copyDatabaseInternal(IDatabaseConnectionInfo sourceConnectionInfo, String newDatabaseName) throws SQLException;

	protected abstract void closeDataSourceInternal(IDatabaseConnectionInfo connectionInfo);

	protected abstract void closeInternal();

	/**
	 * @return a data source on the database
	 */
	public IG5DataSource createDataSource(IDatabaseConnectionInfo connectionInfo) {
		return executeWithProcessException(() -> createDataSourceInternal(connectionInfo));
	}

	public void createDatabase(IDatabaseConnectionInfo connectionInfo) {
		executeWithProcessException(() -> {
			createDatabaseInternal(connectionInfo);
			return null;
		});
	}

	public void dropDatabase(IDatabaseConnectionInfo connectionInfo) {
		executeWithProcessException(() -> {
			dropDatabaseInternal(connectionInfo);
			return null;
		});
	}

	/**
	 * @return the connection to the copy
	 */
	public IDatabaseConnectionInfo copyDatabase(IDatabaseConnectionInfo sourceConnectionInfo, String newDatabaseName) {
		return executeWithProcessException(() -> copyDatabaseInternal(sourceConnectionInfo, newDatabaseName));
	}

	public void closeDataSource(IDatabaseConnectionInfo connectionInfo) {
		closeDataSourceInternal(connectionInfo);
	}

	@Override
	public void close() {
		closeInternal();
	}

	/**
	 * Runs the call; a failure goes to {@link #processException}, and is rethrown unchecked when
	 * that returns.
	 */
	protected <T> T executeWithProcessException(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			processException(e);
			if (e instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets a provider throw its own exception for a failure; this one does nothing.
	 */
	protected void processException(Exception e) {
	}

	/**
	 * Runs the initialization command, then records {@link #INITIALIZATION_VERSION} in the
	 * _G5_INITIALIZATION_VERSION table, which must exist, unless it is there already.
	 */
	protected void executeInitialization(Statement statement, RunnableWithSQLException command) throws SQLException {
		command.run();
		try (PreparedStatement insert = statement.getConnection().prepareStatement("INSERT INTO _G5_INITIALIZATION_VERSION (version) "
				+ "SELECT ? WHERE NOT EXISTS (SELECT 1 FROM _G5_INITIALIZATION_VERSION WHERE version = ?)")) {
			insert.setInt(1, INITIALIZATION_VERSION);
			insert.setInt(2, INITIALIZATION_VERSION);
			insert.executeUpdate();
		}
	}

	/**
	 * A command that may fail with {@link SQLException}.
	 */
	@FunctionalInterface
	protected interface RunnableWithSQLException {
		void run() throws SQLException;
	}
}
