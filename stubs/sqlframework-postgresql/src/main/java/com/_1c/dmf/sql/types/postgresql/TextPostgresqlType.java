/*
 * Stand-in for the SQL framework's PostgreSQL text type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL text.
 */
public final class TextPostgresqlType extends SqlType {

	TextPostgresqlType() {
		super("text");
	}
}
