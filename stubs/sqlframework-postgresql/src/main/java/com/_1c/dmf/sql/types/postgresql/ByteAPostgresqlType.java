/*
 * Stand-in for the SQL framework's PostgreSQL bytea type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL bytea.
 */
public final class ByteAPostgresqlType extends SqlType {

	ByteAPostgresqlType() {
		super("bytea");
	}
}
