/*
 * Stand-in for the SQL framework's PostgreSQL int2 type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL int2.
 */
public final class Int2PostgresqlType extends SqlType {

	Int2PostgresqlType() {
		super("int2");
	}
}
