/*
 * Stand-in for the SQL framework's binary data type, common to all servers.
 */
package com._1c.dmf.sql.types;

import com._1c.dmf.sql.SqlType;

/**
 * Binary data.
 */
public final class BinaryDataSqlType extends SqlType {

	BinaryDataSqlType() {
		super("binary");
	}
}
