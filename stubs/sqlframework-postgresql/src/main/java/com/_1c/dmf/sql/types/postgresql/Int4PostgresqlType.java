/*
 * Stand-in for the SQL framework's PostgreSQL int4 type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL int4.
 */
public final class Int4PostgresqlType extends SqlType {

	Int4PostgresqlType() {
		super("int4");
	}
}
