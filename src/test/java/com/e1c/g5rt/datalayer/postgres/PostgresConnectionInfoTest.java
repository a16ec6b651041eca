/*
 * Checks how PostgresConnectionInfo reads jdbc:postgresql connection strings and how it is built
 * in code. Each result is compared with the five-argument constructor (hostname, port, database,
 * user, password), so these tests also depend on equals covering all five fields.
 */
package com.e1c.g5rt.datalayer.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PostgresConnectionInfoTest {

	private static PostgresConnectionInfo parse(String connectionString) {
		return PostgresConnectionInfo.parseConnectionString(connectionString);
	}

	@Test
	void readsConnectionString() {
		assertEquals(new PostgresConnectionInfo("db.local", 6432, "sales", "admin", "secret"),
				parse("jdbc:postgresql://db.local:6432/sales?user=admin&password=secret"));
		// The builder starts from the parsed string and then overrides only the port, from 6432 to
		// 7000.
		assertEquals(new PostgresConnectionInfo("db.local", 7000, "sales", "admin", "secret"),
				PostgresConnectionInfo.getBuilderInitializedWith("jdbc:postgresql://db.local:6432/sales?user=admin&password=secret").setPort(7000).build());
	}

	@Test
	void readsDefaultPortIpv6AndShortForms() {
		// When the port is missing, it is expected to become 5432.
		assertEquals(new PostgresConnectionInfo("db.local", 5432, "sales", null, null), parse("jdbc:postgresql://db.local/sales"));
		assertEquals(new PostgresConnectionInfo("[::1]", 6432, "sales", null, null), parse("jdbc:postgresql://[::1]:6432/sales"));
		assertEquals(new PostgresConnectionInfo("[::1]", 5432, "sales", null, null), parse("jdbc:postgresql://[::1]/sales"));
		// Forms without // leave the hostname empty but still take the default port.
		assertEquals(new PostgresConnectionInfo("", 5432, "sales", null, null), parse("jdbc:postgresql:/sales"));
		assertEquals(new PostgresConnectionInfo("", 5432, "sales", null, null), parse("jdbc:postgresql:sales"));
	}

	@Test
	void readsCredentialKeysInAnyCase() {
		PostgresConnectionInfo info = parse("jdbc:postgresql://db.local/sales?USER=admin&Password=secret");
		assertEquals("admin", info.getUser());
		assertEquals("secret", info.getPassword());
		// A password given without a user is not kept, which matches the builder's rule that
		// credentials are set together.
		assertNull(parse("jdbc:postgresql://db.local/sales?password=secret").getPassword());
	}

	@Test
	void refusesMalformedStrings() {
		// A string without the jdbc: prefix fails with IllegalStateException, while the other
		// malformed forms fail with IllegalArgumentException or NumberFormatException.
		assertThrows(IllegalStateException.class, () -> parse("postgresql://db.local/sales"));
		// Each query part must hold exactly one =, so a part with none and a part with two are
		// both refused.
		assertThrows(IllegalArgumentException.class, () -> parse("jdbc:postgresql://db.local/sales?user"));
		assertThrows(IllegalArgumentException.class, () -> parse("jdbc:postgresql://db.local/sales?user=a=b"));
		assertThrows(NumberFormatException.class, () -> parse("jdbc:postgresql://db.local:port/sales"));
		// 65536 is one above the largest TCP port, 65535.
		assertThrows(IllegalArgumentException.class, () -> parse("jdbc:postgresql://db.local:65536/sales"));
	}

	@Test
	void describesConnectionInCode() {
		PostgresConnectionInfo info = new PostgresConnectionInfo.Builder("sales").setHostname("db.local").setPort(6432)
				.setConnectCredentials("admin", "secret").build();
		assertEquals(new PostgresConnectionInfo("db.local", 6432, "sales", "admin", "secret"), info);
		// Equal infos must also hash alike, whether the builder or the constructor made them.
		assertEquals(new PostgresConnectionInfo("db.local", 6432, "sales", "admin", "secret").hashCode(), info.hashCode());
		assertNotEquals(new PostgresConnectionInfo("db.local", 6432, "sales", "admin", "other"), info);
		// withDatabaseName changes only the database and keeps the host, port and credentials.
		assertEquals(new PostgresConnectionInfo("db.local", 6432, "postgres", "admin", "secret"), info.withDatabaseName("postgres"));
		assertEquals(new PostgresConnectionInfo("db.local", 5432, "postgres", null, null), parse("jdbc:postgresql://db.local/sales").withDatabaseName("postgres"));
		assertTrue(info.toString().contains("sales"));
		// The text form names the database but must not show the password.
		assertFalse(info.toString().contains("secret"));
	}

	@Test
	void refusesInvalidParts() {
		// The constructor rejects port 0 by itself, not only when a string is parsed.
		assertThrows(IllegalArgumentException.class, () -> new PostgresConnectionInfo("db.local", 0, "sales", null, null));
		assertThrows(IllegalArgumentException.class, () -> new PostgresConnectionInfo.Builder(null));
		// A null user is refused even when a password is given.
		assertThrows(IllegalArgumentException.class, () -> new PostgresConnectionInfo.Builder("sales").setConnectCredentials(null, "secret"));
	}
}
