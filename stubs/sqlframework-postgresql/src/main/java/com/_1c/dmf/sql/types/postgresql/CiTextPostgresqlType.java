/*
 * Stand-in for the SQL framework's PostgreSQL citext type.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * PostgreSQL citext.
 */
public final class CiTextPostgresqlType extends SqlType {

	CiTextPostgresqlType() {
		super("citext");
	}
}
