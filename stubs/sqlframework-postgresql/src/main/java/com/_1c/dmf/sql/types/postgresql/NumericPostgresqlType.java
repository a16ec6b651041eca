/*
 * Stand-in for the SQL framework's PostgreSQL numeric type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL numeric(precision, scale).
 */
public final class NumericPostgresqlType extends SqlType {

	NumericPostgresqlType(int precision, int scale) {
		super("numeric(" + precision + ", " + scale + ")");
	}
}
