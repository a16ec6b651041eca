/*
 * Supplies pooled PostgreSQL data sources, keeping one HikariCP pool per PostgresConnectionInfo in
 * a concurrent map whose keys compare host, port, database, user and password. Requests arrive
 * either as PostgresConnectionInfo or as jdbc:postgresql: strings, which are parsed into the same
 * kind of key. Creating or dropping a database goes through a small pool on the server's
 * "postgres" database, and that pool is cached in the same map. A new pool for a user database
 * runs the initialization scripts before it is handed out, and a pool whose initialization fails
 * is closed and evicted. Closing the provider closes and clears every pool.
 */
package com.e1c.g5rt.datalayer.postgres;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sqlframework.postgresql.PostgresqlDataSourceFactory;
import com.e1c.g5rt.datalayer.database.ClosableDatasourceProvider;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.G5DataSource;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.postgres.internal.PGSimpleDataSourceForG5;
import com.e1c.g5rt.datalayer.postgres.internal.PostgresDatabaseInitializationScripts;
import com.e1c.g5rt.datalayer.postgres.internal.PostgresSpecificConversionsProvider;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.postgresql.Driver;
import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an implementation of {@link ClosableDatasourceProvider} for Postgresql.
 * <p>
 * This class holds one pooled datasource per specified database. If this provider was closed, all pooled datasources
 * are immediately closed.
 * </p>
 */
public class PostgresDatasourceProvider extends ClosableDatasourceProvider {
	/**
	 * Default max size for connection pool
	 */
	private static final int DEFAULT_MAX_POOL_SIZE = 1000;
	/**
	 * With a minimum of zero idle connections, a pool may retire all of its idle connections after
	 * idleTimeout and reopen them on demand, up to the pool's maximum.
	 */
	private static final int MIN_IDLE_POOL_SIZE = 0;
	/**
	 * Maintenance database used for CREATE and DROP DATABASE, because PostgreSQL cannot drop the
	 * database a session is connected to.
	 */
	private static final String MASTER_DATABASE_NAME = "postgres";

	private static final Logger LOGGER = LoggerFactory.getLogger(PostgresDatasourceProvider.class);

	private final long idleTimeout;
	private final int maxPoolSize;

	/**
	 * Lookups rely on PostgresConnectionInfo.equals and hashCode, so two infos that differ only in
	 * password get separate pools.
	 */
	private final ConcurrentMap<PostgresConnectionInfo, HikariDataSource> hikariDataSources = new ConcurrentHashMap<>();

	/**
	 * Returns the cached pool for the info, or builds one on a miss; initialization runs only on
	 * that miss path, so a cached pool is returned without running it again.
	 */
	private HikariDataSource getHikariDataSource(PostgresConnectionInfo connectionInfo, int minIdlePoolSize, int maxPoolSize, boolean init) {
		HikariDataSource result = hikariDataSources.get(connectionInfo);
		if (result == null) {
			LOGGER.info("Creating new datasource for {}", connectionInfo);
			HikariDataSource dataSource = createHikariDataSource(connectionInfo, minIdlePoolSize, maxPoolSize);
			// Two threads can both miss and each build a pool; putIfAbsent keeps whichever was
			// stored first, and the losing thread closes its own, so every caller ends up with the
			// pool held in the map.
			hikariDataSources.putIfAbsent(connectionInfo, dataSource);
			result = hikariDataSources.get(connectionInfo);
			if (result != dataSource) {
				dataSource.close();
			}
			// Racing threads may both run initialization on the same winning pool, which is why
			// the init step must be idempotent.
			if (init) {
				HikariDataSource resultSource = result;
				executeWithProcessException(() -> {
					performIdempotentInit(resultSource);
					// The callback returns a value, so the void initialization returns null.
					return null;
				});
			}
		}
		return result;
	}

	private HikariDataSource createHikariDataSource(PostgresConnectionInfo connectionInfo, int minIdlePoolSize, int maxPoolSize) {
		// The driver data source takes its database name from the info itself, so the maintenance
		// info yields a pool on "postgres".
		PGSimpleDataSource jdbcDriverDataSource = createPgDataSource(connectionInfo, connectionInfo.getDatabaseName());
		HikariConfig config = new HikariConfig();
		config.setRegisterMbeans(true);
		// The pool name is built from host and database; pools that differ only by port or user
		// get the same name. HikariCP refuses ':' in a name registered with JMX, as in an IPv6 host.
		config.setPoolName(("postgres-pool-" + connectionInfo.getHostname() + "-" + connectionInfo.getDatabaseName()).replace(':', '_'));
		config.setMinimumIdle(minIdlePoolSize);
		config.setMaximumPoolSize(maxPoolSize);
		// The same idleTimeout and JMX registration apply to every pool this provider creates,
		// including maintenance pools.
		config.setIdleTimeout(idleTimeout);
		config.setDataSource(jdbcDriverDataSource);

		return new HikariDataSource(config);
	}

	/**
	 * Constructs a connector with default pool size (1000) and default idle timeout
	 */
	public PostgresDatasourceProvider() {
		// DEFAULT_IDLE_TIMEOUT is not declared here; it is inherited.
		this(DEFAULT_IDLE_TIMEOUT, DEFAULT_MAX_POOL_SIZE);
	}

	/**
	 * Constructs a connector.
	 *
	 * @param idleTimeout    Idle timeout in milliseconds (see {@link com.zaxxer.hikari.HikariConfig#setIdleTimeout(long)} ).
	 * @param maxPoolSize    Max pool size for each connection pool (see {@link com.zaxxer.hikari.HikariConfig#setMaximumPoolSize(int)}).
	 */
	public PostgresDatasourceProvider(long idleTimeout, int maxPoolSize) {
		this.idleTimeout = idleTimeout;
		this.maxPoolSize = maxPoolSize;
		// Loading the driver class here makes a missing driver fail at construction with
		// DRIVER_INITIALIZATION_PROBLEM rather than at the first connection.
		loadJDBCDriver();
	}

	@Override
	protected IG5DataSource createDataSourceInternal(IDatabaseConnectionInfo connectionInfo) throws DatabaseConnectionException {
		PostgresConnectionInfo pgConnectionInfo = castToPostgreConnectionInfo(connectionInfo);
		// User database pools pass init=true, so the first request for a database runs the
		// initialization scripts before the pool is returned.
		HikariDataSource hikariDataSource = getHikariDataSource(pgConnectionInfo, MIN_IDLE_POOL_SIZE, maxPoolSize, true);
		// The pool's evictConnection method is handed to the factory so the wrapped data source
		// can remove connections from this exact pool.
		return new G5DataSource(this, PostgresqlDataSourceFactory.createWithNullFirst(hikariDataSource, hikariDataSource::evictConnection));
	}

	@Override
	protected void closeInternal() {
		// Closes every pool, maintenance pools included, then empties the map so later requests
		// build fresh pools.
		hikariDataSources.values().forEach(HikariDataSource::close);
		hikariDataSources.clear();
	}

	@Override
	protected void closeDataSourceInternal(IDatabaseConnectionInfo connectionInfo) {
		LOGGER.info("Closing datasource for {}", connectionInfo);
		PostgresConnectionInfo pgConnectionInfo = castToPostgreConnectionInfo(connectionInfo);
		// Removing before closing means later lookups miss and build a new pool; an info with no
		// pool is a no-op.
		HikariDataSource dataSource = hikariDataSources.remove(pgConnectionInfo);
		if (dataSource != null) {
			dataSource.close();
			LOGGER.info("Closed datasource for {}", connectionInfo);
		}
	}

	@Override
	public IDBMSSpecificConversionsProvider getDatabaseSpecificConversionsProvider() {
		return PostgresSpecificConversionsProvider.INSTANCE;
	}

	@Override
	protected void createDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException {
		PostgresConnectionInfo pgConnectionInfo = castToPostgreConnectionInfo(connectionInfo);

		// The maintenance info keeps host, port and credentials but targets "postgres"; its
		// connection goes back to that pool when the try block ends.
		try (Connection connection = getMasterDataSource(pgConnectionInfo).getConnection()) {
			createDatabaseInternally(pgConnectionInfo, connection);
		}

		// The pool is built directly rather than through getHikariDataSource so that
		// initialization runs unconditionally, even when a pool for this info is already cached.
		HikariDataSource hikariDataSource = createHikariDataSource(pgConnectionInfo, MIN_IDLE_POOL_SIZE, maxPoolSize);
		performIdempotentInit(hikariDataSource);
		// If another thread stored a pool first, that one is kept and this freshly initialized one
		// is closed.
		hikariDataSources.putIfAbsent(pgConnectionInfo, hikariDataSource);
		if (hikariDataSources.get(pgConnectionInfo) != hikariDataSource) {
			hikariDataSource.close();
		}
	}

	@Override
	protected void dropDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException {
		PostgresConnectionInfo pgConnectionInfo = castToPostgreConnectionInfo(connectionInfo);
		// The target database's own pool is closed first, because PostgreSQL refuses to drop a
		// database that still has open connections.
		closeDataSourceInternal(pgConnectionInfo);
		try (Connection connection = getMasterDataSource(pgConnectionInfo).getConnection()) {
			dropDatabaseInternally(pgConnectionInfo, connection);
		}
	}

	@Override
	public boolean accept(IDatabaseConnectionInfo connectionInfo) {
		if (connectionInfo instanceof PostgresConnectionInfo) {
			return true;
		}
		if (connectionInfo instanceof StringDatabaseConnectionInfo) {
			String connectionString = ((StringDatabaseConnectionInfo) connectionInfo).getConnectionString();
			// Only the prefix is checked here; a string that passes can still fail later when it
			// is parsed.
			return connectionString.startsWith(PostgresConnectionInfo.CONNECTION_STRING_PREFIX);
		}
		return false;
	}

	@Override
	protected PostgresConnectionInfo copyDatabaseInternal(IDatabaseConnectionInfo sourceConnectionInfo, String newDatabaseName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.POSTGRESQL;
	}

	@Override
	protected void executeInitialization(Statement statement, RunnableWithSQLException command) throws SQLException {
		// The version table is created on the same statement before handing over to the
		// superclass's initialization along with the command that runs the main script.
		statement.execute(PostgresDatabaseInitializationScripts.CREATE_VERSION_INIT_TABLE);
		super.executeInitialization(statement, command);
	}

	private void performIdempotentInit(HikariDataSource hikariDataSource) throws SQLException {
		try (Connection connection = hikariDataSource.getConnection(); Statement statement = connection.createStatement()) {
			executeInitialization(statement, () -> statement.execute(PostgresDatabaseInitializationScripts.INITIALIZATION_SCRIPT));
		} catch (SQLException e) {
			// A pool that fails to initialize is closed and dropped from the map here, so a failed
			// init leaves no open connections behind and the next request builds a new pool.
			hikariDataSource.close();
			// This removes the map entry whose value is this pool, if any; from
			// createDatabaseInternal the pool is not in the map yet, so nothing is removed there.
			hikariDataSources.values().remove(hikariDataSource);
			throw e;
		}
	}

	private static PostgresConnectionInfo castToPostgreConnectionInfo(IDatabaseConnectionInfo connectionInfo) {
		if (connectionInfo instanceof PostgresConnectionInfo) {
			return (PostgresConnectionInfo) connectionInfo;
		}
		if (connectionInfo instanceof StringDatabaseConnectionInfo) {
			String connectionString = ((StringDatabaseConnectionInfo) connectionInfo).getConnectionString();
			return PostgresConnectionInfo.parseConnectionString(connectionString);
		}
		// Any type that accept() rejects ends here.
		throw new IllegalArgumentException();
	}

	private HikariDataSource getMasterDataSource(PostgresConnectionInfo ci) {
		// The maintenance pool is capped at 5 connections and skips initialization; it is cached
		// under the info with database "postgres", so each distinct server and credential set
		// shares one.
		return getHikariDataSource(ci.withDatabaseName(MASTER_DATABASE_NAME), MIN_IDLE_POOL_SIZE, 5, false);
	}

	/**
	 * Creates {@link PGSimpleDataSource} for connection info and the specified database name.
	 *
	 * @param ci connection info
	 * @param databaseName database name used for creation of datasource
	 * @return PGSimpleDataSource instance for specified connection settings
	 */
	private static PGSimpleDataSource createPgDataSource(PostgresConnectionInfo ci, String databaseName) {
		PGSimpleDataSource jdbcDriverDataSource = new PGSimpleDataSourceForG5();
		jdbcDriverDataSource.setServerNames(new String[]{ci.getHostname()});
		jdbcDriverDataSource.setPortNumbers(new int[]{ci.getPort()});
		jdbcDriverDataSource.setUser(ci.getUser());
		jdbcDriverDataSource.setPassword(ci.getPassword());
		jdbcDriverDataSource.setDatabaseName(databaseName);
		// TCP keepalive is enabled on the driver's sockets.
		jdbcDriverDataSource.setTcpKeepAlive(true);
		return jdbcDriverDataSource;
	}

	private static void createDatabaseInternally(PostgresConnectionInfo info, Connection connection) throws SQLException {
		// The existence check compares upper-cased names, so "App" counts as existing when "app"
		// exists, even though the quoted CREATE keeps the exact case.
		if (isDatabaseFound(connection, info.getDatabaseName())) {
			throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.DATABASE_ALREADY_EXISTS);
		}
		try (Statement statement = connection.createStatement()) {
			String queryTpl = "CREATE DATABASE \"%s\"";
			// Quoting keeps the name's case and special characters; escapeIdentifier doubles
			// embedded quotes, so a"b becomes "a""b" in the statement.
			String createQuery = String.format(queryTpl, escapeIdentifier(info.getDatabaseName()));
			statement.execute(createQuery);
			LOGGER.info("Postgres database created {}", info.getDatabaseName());
		}
	}

	private static void dropDatabaseInternally(PostgresConnectionInfo info, Connection connection) throws SQLException {
		// Dropping a database that is not found is a no-op.
		if (isDatabaseFound(connection, info.getDatabaseName())) {
			try (Statement statement = connection.createStatement()) {
				String queryTpl = "DROP DATABASE \"%s\"";
				String query = String.format(queryTpl, escapeIdentifier(info.getDatabaseName()));
				statement.execute(query);
			}
		}
	}

	/**
	 * Escapes a name for use inside a double-quoted SQL identifier by doubling the double quotes.
	 */
	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	private static boolean isDatabaseFound(Connection connection, String databaseName) throws SQLException {
		String query = "SELECT count(datname) FROM pg_database WHERE upper(datname) = upper(?)";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setString(1, databaseName);
			try (ResultSet resultSet = statement.executeQuery()) {
				// A count query always returns exactly one row, so next() is not checked.
				resultSet.next();
				return resultSet.getInt(1) > 0;
			}
		}
	}

	private static void loadJDBCDriver() {
		try {
			Class.forName(Driver.class.getName());
		} catch (ClassNotFoundException e) {
			LOGGER.error("Postgres driver initialization error", e);
			throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.DRIVER_INITIALIZATION_PROBLEM, e);
		}
	}

	@Override
	protected void processException(Exception e) {
		// Walks the cause chain to the first PSQLException and maps its SQLState: 3D000 to a
		// missing database, 28000 to invalid authorization, 28P01 to a wrong password. Any other
		// state, or no PSQLException at all, returns without throwing and leaves handling to the
		// caller.
		for (Throwable ex = e; ex != null; ex = ex.getCause()) {
			if (ex instanceof PSQLException) {
				SQLException sqlEx = (SQLException) ex;
				switch (sqlEx.getSQLState()) {
					case "3D000":
						throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST, e);
					case "28000":
						throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.INVALID_AUTHORIZATION_SPECIFICATION, e);
					case "28P01":
						throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.DATABASE_INVALID_PASSWORD, e);
					default:
						break;
				}
				return;
			}
		}
	}
}
