/*
 * Exercises the provider against a live server. The tests create and initialize databases, open
 * pooled data sources, map connection failures to DatabaseExceptionCause values, drop databases
 * and close pools. After each test the provider's dropDatabase and then close run, so dropDatabase
 * must succeed whether the database was created, never created or already dropped. Most tests call
 * createDatabase before createDataSource. A few create the database over plain JDBC, or use the
 * server's own database, to check what createDataSource does on its own.
 */
package com.e1c.g5rt.datalayer.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException.DatabaseExceptionCause;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the provider on the PostgreSQL server that the G5_POSTGRES_URL setting names, each test on a
 * database of its own.
 */
class PostgresDatasourceProviderTest {

	/**
	 * This is read at class initialization, so without the variable every test in the class fails
	 * with this message.
	 */
	private static final String SERVER_URL = Objects.requireNonNull(System.getenv("G5_POSTGRES_URL"),
			"G5_POSTGRES_URL must name a PostgreSQL server, e.g. jdbc:postgresql://localhost:5432/postgres?user=..&password=..");
	private static final PostgresConnectionInfo SERVER = PostgresConnectionInfo.parseConnectionString(SERVER_URL);

	private final PostgresDatasourceProvider provider = new PostgresDatasourceProvider();
	/**
	 * The hex of System.nanoTime gives each test instance its own lowercase name, such as
	 * g5_test_1a2b3c. Lowercase matters because one test uses an unquoted CREATE DATABASE, which
	 * PostgreSQL folds to lowercase.
	 */
	private final PostgresConnectionInfo info = SERVER.withDatabaseName("g5_test_" + Long.toHexString(System.nanoTime()));

	@AfterEach
	void dropDatabase() {
		// This runs even after tests that never create the database, and provider.close afterwards
		// shuts the pools the test opened.
		provider.dropDatabase(info);
		provider.close();
	}

	/**
	 * Returns the first column of the first row as text; PostgreSQL booleans come back as t.
	 */
	private static String query(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			resultSet.next();
			return resultSet.getString(1);
		}
	}

	private static void assertCause(DatabaseExceptionCause cause, Executable executable) {
		assertEquals(cause, assertThrows(DatabaseConnectionException.class, executable).getExceptionCause());
	}

	private static void assertSqlState(String state, Connection connection, String sql) {
		assertEquals(state, assertThrows(SQLException.class, () -> query(connection, sql)).getSQLState());
	}

	@Test
	void acceptsPostgresConnections() {
		// A PostgresConnectionInfo is accepted, a string info only when it has the jdbc:postgresql
		// prefix, and an info of any other kind is refused.
		assertTrue(provider.accept(info));
		assertTrue(provider.accept(new StringDatabaseConnectionInfo("jdbc:postgresql://db.local/sales")));
		assertFalse(provider.accept(new StringDatabaseConnectionInfo("jdbc:sqlserver://db.local")));
		assertFalse(provider.accept(new IDatabaseConnectionInfo() {}));
		assertEquals(DatabaseType.POSTGRESQL, provider.getDatabaseType());
	}

	@Test
	void createsAndInitializesDatabase() throws SQLException {
		provider.createDatabase(info);
		try (Connection connection = provider.createDataSource(info).getConnection()) {
			// string_agg lists every recorded version, so 1 means exactly one row; a second insert
			// of the version would read 1,1.
			assertEquals("1", query(connection, "SELECT string_agg(version::text, ',') FROM _G5_INITIALIZATION_VERSION"));
			assertEquals("t", query(connection, "SELECT 'Abc'::citext = 'aBC'::citext"));
			assertEquals("1", query(connection, "SELECT count(*) FROM pg_collation WHERE collname = 'ru_g5_icu'"));
			// max and min are expected to work on bytea here and on jsonb below once
			// createDatabase has run.
			assertEquals("ff", query(connection, "SELECT encode(max(b), 'hex') FROM (VALUES (decode('01', 'hex')), (decode('ff', 'hex'))) v(b)"));
			assertEquals("01", query(connection, "SELECT encode(min(b), 'hex') FROM (VALUES (decode('01', 'hex')), (decode('ff', 'hex'))) v(b)"));
			assertEquals("[2]", query(connection, "SELECT max(j)::text FROM (VALUES ('[1]'::jsonb), ('[2]'::jsonb)) v(j)"));
			assertEquals("[1]", query(connection, "SELECT min(j)::text FROM (VALUES ('[1]'::jsonb), ('[2]'::jsonb)) v(j)"));
			// at_time_zone turns 12:00 UTC into 15:00 local time for Europe/Moscow, which is three
			// hours ahead.
			assertEquals("2026-01-01 15:00:00", query(connection, "SELECT at_time_zone(timestamptz '2026-01-01 12:00+00', 'Europe/Moscow')::text"));
			assertEquals("t", query(connection, "SELECT assert(true, 'fine')"));
			// guardedValue returns its third argument when the condition holds.
			assertEquals("5", query(connection, "SELECT guardedValue(true, 'fine', 5)"));
		}
	}

	@Test
	void initializationFunctionsRaiseTheirErrors() throws SQLException {
		provider.createDatabase(info);
		try (Connection connection = provider.createDataSource(info).getConnection()) {
			// An unknown zone must raise DF001 in both the timestamp and the timestamptz form.
			assertSqlState("DF001", connection, "SELECT at_time_zone(timestamp '2026-01-01 12:00', 'No/Such_Zone')");
			assertSqlState("DF001", connection, "SELECT at_time_zone(timestamptz '2026-01-01 12:00+00', 'No/Such_Zone')");
			assertSqlState("DF002", connection, "SELECT assert(false, 'broken')");
			// A null condition counts as failed, just like false.
			assertSqlState("DF002", connection, "SELECT assert(null, 'broken')");
			assertSqlState("DF002", connection, "SELECT guardedValue(false, 'broken', 5)");
		}
	}

	@Test
	void refusesExistingDatabase() {
		provider.createDatabase(info);
		assertCause(DatabaseExceptionCause.DATABASE_ALREADY_EXISTS, () -> provider.createDatabase(info));
		// The same name in upper case must still count as an existing database.
		assertCause(DatabaseExceptionCause.DATABASE_ALREADY_EXISTS, () -> provider.createDatabase(info.withDatabaseName(info.getDatabaseName().toUpperCase())));
	}

	@Test
	void opensPooledDataSourceAndInitializesDatabase() throws SQLException {
		// Creates the database over plain JDBC and skips createDatabase, so the reads below show
		// that createDataSource initializes it by itself.
		try (Connection connection = DriverManager.getConnection(SERVER_URL); Statement statement = connection.createStatement()) {
			statement.execute("CREATE DATABASE " + info.getDatabaseName());
		}
		String connectionString = String.format("jdbc:postgresql://%s:%d/%s?user=%s&password=%s", info.getHostname(), info.getPort(),
				info.getDatabaseName(), info.getUser(), info.getPassword());
		IG5DataSource dataSource = provider.createDataSource(new StringDatabaseConnectionInfo(connectionString));
		try (Connection connection = dataSource.getConnection()) {
			assertEquals("off", query(connection, "SHOW standard_conforming_strings"));
			assertEquals("20s", query(connection, "SHOW lock_timeout"));
			assertEquals("off", query(connection, "SHOW enable_mergejoin"));
			assertEquals("1", query(connection, "SELECT version FROM _G5_INITIALIZATION_VERSION"));
		}
	}

	@Test
	void retriesInitializationThatFailed() throws SQLException {
		// closeDataSource drops any pool kept for info, so the next createDataSource has to open
		// the database again.
		provider.createDatabase(info);
		provider.closeDataSource(info);
		try (Connection connection = DriverManager.getConnection(SERVER_URL); Statement statement = connection.createStatement()) {
			statement.execute("ALTER DATABASE " + info.getDatabaseName() + " SET default_transaction_read_only = on");
			// With the database read-only, opening it must fail with IllegalStateException instead
			// of handing out a data source.
			assertThrows(IllegalStateException.class, () -> provider.createDataSource(info));
			// The setting is reset before the last createDataSource, whose success shows that the
			// failed attempt was not remembered.
			statement.execute("ALTER DATABASE " + info.getDatabaseName() + " RESET default_transaction_read_only");
		}
		try (Connection connection = provider.createDataSource(info).getConnection()) {
			assertEquals("1", query(connection, "SELECT 1"));
		}
	}

	@Test
	void opensDataSourceOnIpv6Host() throws Exception {
		String ipv6Host = "[::ffff:" + InetAddress.getByName(SERVER.getHostname()).getHostAddress() + "]";
		IG5DataSource dataSource = provider.createDataSource(new PostgresConnectionInfo(ipv6Host, SERVER.getPort(), SERVER.getDatabaseName(),
				SERVER.getUser(), SERVER.getPassword()));
		try (Connection connection = dataSource.getConnection()) {
			assertEquals("1", query(connection, "SELECT 1"));
		}
	}

	@Test
	void mapsConnectionFailures() {
		// info's database was never created in this test, so opening it must report
		// DATABASE_DOES_NOT_EXIST.
		assertCause(DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST, () -> provider.createDataSource(info));
		// Only the password differs from the server's own settings, so the failure can come only
		// from the password.
		PostgresConnectionInfo wrongPassword = new PostgresConnectionInfo(SERVER.getHostname(), SERVER.getPort(), SERVER.getDatabaseName(),
				SERVER.getUser(), SERVER.getPassword() + "-wrong");
		assertCause(DatabaseExceptionCause.DATABASE_INVALID_PASSWORD, () -> provider.createDataSource(wrongPassword));
	}

	@Test
	void dropsDatabaseWithOpenPool() throws SQLException {
		provider.createDatabase(info);
		try (Connection connection = provider.createDataSource(info).getConnection()) {
			assertEquals("1", query(connection, "SELECT 1"));
		}
		// The drop must work even though the pool that createDataSource opened on the database was
		// never closed.
		provider.dropDatabase(info);
		assertCause(DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST, () -> provider.createDataSource(info));
		// A second drop of the missing database must not throw; the after-each drop then runs a
		// third time.
		provider.dropDatabase(info);
	}

	@Test
	void closesPools() throws SQLException {
		provider.createDatabase(info);
		IG5DataSource closedOne = provider.createDataSource(info);
		provider.closeDataSource(info);
		// closeDataSource shuts the pool behind a data source that was already handed out, so that
		// data source then refuses connections.
		assertThrows(SQLException.class, closedOne::getConnection);
		IG5DataSource closedAll = provider.createDataSource(info);
		closedAll.getConnection().close();
		provider.close();
		// provider.close must shut pools as well, so data sources handed out earlier refuse
		// connections.
		assertThrows(SQLException.class, closedAll::getConnection);
	}
}
