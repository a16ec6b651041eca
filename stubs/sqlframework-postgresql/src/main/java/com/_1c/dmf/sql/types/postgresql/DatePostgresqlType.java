/*
 * Stand-in for the SQL framework's PostgreSQL date type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL date.
 */
public final class DatePostgresqlType extends SqlType {

	DatePostgresqlType() {
		super("date");
	}
}
