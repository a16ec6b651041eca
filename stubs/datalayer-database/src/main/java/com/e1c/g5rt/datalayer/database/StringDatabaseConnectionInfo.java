/*
 * Stand-in for the runtime's connection info given as a connection string.
 */
package com.e1c.g5rt.datalayer.database;

/**
 * A connection given by its connection string, which the provider that accepts it reads.
 */
public final class StringDatabaseConnectionInfo implements IDatabaseConnectionInfo {

	private static final long serialVersionUID = 1L;
	private final String connectionString;

	public StringDatabaseConnectionInfo(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}
}
