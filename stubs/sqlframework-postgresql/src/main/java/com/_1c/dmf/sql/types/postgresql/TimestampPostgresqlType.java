/*
 * Stand-in for the SQL framework's PostgreSQL timestamp type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL timestamp.
 */
public final class TimestampPostgresqlType extends SqlType {

	TimestampPostgresqlType() {
		super("timestamp");
	}
}
