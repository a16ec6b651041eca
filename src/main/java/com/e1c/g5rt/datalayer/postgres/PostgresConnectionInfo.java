package com.e1c.g5rt.datalayer.postgres;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

/**
 * This class is an implementation of {@link IDatabaseConnectionInfo} for Postgres.
 */
public final class PostgresConnectionInfo implements IDatabaseConnectionInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Prefix for connection string. Connection string must have this prefix.
	 */
	public static final String CONNECTION_STRING_PREFIX = "jdbc:postgresql:";
	/**
	 * Default port to connect to Postgres database. Used if port is not specified in the connection string.
	 */
	public static final int DEFAULT_PORT = 5432;
	@Nullable
	private final String hostname;
	private final int port;
	@Nullable
	private final String databaseName;
	@Nullable
	private final String connectUser;
	@Nullable
	private final String connectPassword;

	/**
	 * Constructor for the connection info.
	 *
	 * @param hostname the hostname (IPv4/IPv6 address or DNS name). Can be null.
	 * @param port the port. Must be in range 1..65535.
	 * @param database the database name. Can be null.
	 * @param user the user. Can be null or empty.
	 * @param password the password. Can be null or empty.
	 */
	public PostgresConnectionInfo(@Nullable String hostname,
	                              int port,
	                              @Nullable String database,
	                              @Nullable String user,
	                              @Nullable String password) {
		// Rejects 0, negatives and values above 65535 here; the Builder path checks the same range
		// in setPort.
		Preconditions.checkArgument(port > 0 && port <= 65535, "invalid port: " + port);
		this.hostname = hostname;
		this.port = port;
		this.databaseName = database;
		this.connectUser = user;
		this.connectPassword = password;
	}

	/**
	 * Takes the Builder's values without re-checking the port, because setPort already validated
	 * it.
	 */
	private PostgresConnectionInfo(Builder builder) {
		hostname = builder.hostname;
		port = builder.port;
		databaseName = builder.databaseName;
		connectUser = builder.connectUser;
		connectPassword = builder.connectPassword;
	}

	/**
	 * @return hostname
	 */
	@Nullable
	public String getHostname() {
		return hostname;
	}

	/**
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return database name
	 */
	@Nullable
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @return username
	 */
	@Nullable
	public String getUser() {
		return connectUser;
	}

	/**
	 * @return password
	 */
	@Nullable
	public String getPassword() {
		return connectPassword;
	}

	/**
	 * Parse connection info in format `jdbc:postgresql://host:port/database?propertyName=propertyValue&...`
	 *
	 * @param connectionString connection string in format `jdbc:postgresql://host:port/database?propertyName=propertyValue&...`
	 * @return {@link PostgresConnectionInfo}
	 */
	public static PostgresConnectionInfo parseConnectionString(String connectionString) {
		return getBuilderInitializedWith(connectionString).build();
	}

	/**
	 * Get builder initialized with connection information.
	 *
	 * @param connectionString connection string in format jdbc:postgresql://host:port/database?propertyName=propertyValue&...
	 * @return builder initialized with provided connection string.
	 */
	public static Builder getBuilderInitializedWith(String connectionString) {
		// A string that lacks the prefix is rejected before any parsing, so the substrings taken
		// below never run past its end.
		if (!connectionString.startsWith(CONNECTION_STRING_PREFIX)) {
			throw new IllegalStateException("Connection string must start with " + CONNECTION_STRING_PREFIX);
		}
		// A '?' at index 0 is impossible once the prefix has matched, so "> 0" is enough to detect
		// a query part.
		int ixQuestion = connectionString.indexOf('?');

		String url = connectionString.substring(CONNECTION_STRING_PREFIX.length(),
				ixQuestion > 0 ? ixQuestion : connectionString.length());
		String parameters = ixQuestion > 0 ? connectionString.substring(ixQuestion + 1) : "";

		// Keys compare case-insensitively, so "User=" and "user=" both count as the user; a
		// repeated key keeps its last value.
		Map<String, String> parts = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
		for (String part : parameters.split("\\&")) {
			if (!Strings.isNullOrEmpty(part)) {
				// A value that itself contains '=' splits into more than two pieces and is
				// rejected, as is a bare key with no '='.
				String[] keyValue = part.split("=");
				if (keyValue.length != 2) {
					throw new IllegalArgumentException(part);
				}
				parts.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}

		// Accepts "//host/db", "/db" and a bare "db"; only the first form can carry a host and
		// port.
		if (url.startsWith("//")) {
			url = url.substring(2);
		} else if (url.startsWith("/")) {
			url = url.substring(1);
		}

		int ixSlash = url.indexOf('/');

		// Without a slash the whole remainder is the database name, e.g. "mydb" gives database
		// "mydb" and no host.
		String database = ixSlash < 0 ? url : url.substring(ixSlash + 1);
		// When the slash comes first ("//" followed by "/db"), the host part is empty.
		String hostPort = ixSlash <= 0 ? "" : url.substring(0, ixSlash);

		Builder builder = new Builder(database);

		// An IPv6 host such as "[::1]:6432" is split at the last colon after ']', giving host
		// "[::1]" and port 6432; "[::1]" alone keeps the default port.
		int ixLastClosingSqBr = hostPort.lastIndexOf(']');
		int ixLastColon = hostPort.lastIndexOf(':');

		String hostname = null;
		int port = DEFAULT_PORT;
		if (ixLastColon > ixLastClosingSqBr) {
			// host part was not in square brackets, and contains colon
			hostname = hostPort.substring(0, ixLastColon);
			// A non-numeric port throws NumberFormatException; an out-of-range one fails in
			// setPort.
			port = Integer.parseInt(hostPort.substring(ixLastColon + 1));
		} else {
			// An empty host part is passed on as an empty string, not null.
			hostname = hostPort;
		}
		builder.setHostname(hostname);
		builder.setPort(port);
		// The password is only taken when a user is given; a password on its own is ignored.
		if (parts.containsKey("user")) {
			builder.setConnectCredentials(parts.get("user"), parts.get("password"));
		}
		return builder;
	}

	@Override
	public String toString() {
		// The password is left out of this text, as it is written to logs when datasources are
		// opened.
		return "PG conninfo{" +
				"hostname='" + hostname + '\'' +
				", port=" + port +
				", databaseName='" + databaseName + '\'' +
				", connectUser='" + connectUser + '\'' +
				'}';
	}

	/**
	 * Create a copy of this {@link PostgresConnectionInfo} with specified database name.
	 *
	 * @param newDatabaseName new database name.
	 * @return instance of {@link PostgresConnectionInfo} with this connection data and new database name.
	 */
	public PostgresConnectionInfo withDatabaseName(String newDatabaseName) {
		// The host, port and credentials stay the same; only the database changes, for example to
		// reach the server's "postgres" database. Credentials are copied only when a user is set.
		Builder builder = new Builder(newDatabaseName)
				.setHostname(hostname)
				.setPort(port);
		if (!Strings.isNullOrEmpty(connectUser)) {
			builder.setConnectCredentials(connectUser, connectPassword);
		}
		return builder.build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PostgresConnectionInfo that = (PostgresConnectionInfo) o;
		// All five fields, the password included, take part; the provider uses this class as its
		// pool map key, so differing passwords get separate pools.
		return port == that.port
				&& Objects.equals(hostname, that.hostname)
				&& Objects.equals(databaseName, that.databaseName)
				&& Objects.equals(connectUser, that.connectUser)
				&& Objects.equals(connectPassword, that.connectPassword);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, port, databaseName, connectUser, connectPassword);
	}

	/**
	 * Builder class to construct {@link PostgresConnectionInfo} object.
	 * Default hostname is null.
	 * Default port is 5432
	 */
	public static final class Builder {
		private String hostname = null;
		private int port = DEFAULT_PORT;
		private String databaseName;
		private String connectUser;
		private String connectPassword;

		public Builder(String databaseName) {
			setDatabaseName(databaseName);
		}

		/**
		 * Set database name. Can't be null; empty string means the default database.
		 * @param databaseName database name
		 * @return this builder
		 */
		public Builder setDatabaseName(String databaseName) {
			// An empty name is allowed and means the server's default database; only null is
			// refused.
			G5Preconditions.checkArgumentNotNull(databaseName, "database must be either set, or empty string for default db");
			this.databaseName = databaseName;
			return this;
		}

		/**
		 * Set credentials used for connection.
		 * @param username username used for connection. Must be specified.
		 * @param password password used for connection
		 * @return this builder
		 */
		public Builder setConnectCredentials(String username, @Nullable String password) {
			// Password may be null, but the username may not be null or empty.
			G5Preconditions.checkIsNotNullOrEmpty(username, "username must not be null or empty");
			this.connectUser = username;
			this.connectPassword = password;
			return this;
		}

		/**
		 * Set hostname.
		 * @param hostname hostname
		 * @return this builder
		 */
		public Builder setHostname(@Nullable String hostname) {
			this.hostname = hostname;
			return this;
		}

		/**
		 * Set port.
		 * @param port port
		 * @return this builder
		 */
		public Builder setPort(int port) {
			Preconditions.checkArgument(port > 0 && port <= 65535, "invalid port: " + port);
			this.port = port;
			return this;
		}

		/**
		 * Build {@link PostgresConnectionInfo} after validation.
		 * @return instance of {@link PostgresConnectionInfo}
		 */
		public PostgresConnectionInfo build() {
			validate();
			return new PostgresConnectionInfo(this);
		}
		private void validate() {
			// Also reached when a Builder is used directly; the constructor already rejects null,
			// so this acts only as a final guard.
			Preconditions.checkArgument(databaseName != null, "database must be either set, or empty string for default db");
		}
	}
}
