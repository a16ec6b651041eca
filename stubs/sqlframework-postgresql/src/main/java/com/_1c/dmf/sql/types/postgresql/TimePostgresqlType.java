/*
 * Stand-in for the SQL framework's PostgreSQL time type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL time.
 */
public final class TimePostgresqlType extends SqlType {

	TimePostgresqlType() {
		super("time");
	}
}
