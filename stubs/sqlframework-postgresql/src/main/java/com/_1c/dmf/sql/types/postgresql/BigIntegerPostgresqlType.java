/*
 * Stand-in for the SQL framework's PostgreSQL bigint type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL bigint.
 */
public final class BigIntegerPostgresqlType extends SqlType {

	BigIntegerPostgresqlType() {
		super("bigint");
	}
}
