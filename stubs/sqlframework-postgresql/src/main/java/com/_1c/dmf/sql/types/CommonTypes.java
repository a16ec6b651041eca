/*
 * Stand-in for the SQL framework's types common to all servers.
 */
package com._1c.dmf.sql.types;

/**
 * Types common to all servers.
 */
public final class CommonTypes {

	private CommonTypes() {
	}

	/**
	 * @return the binary data type
	 */
	public static BinaryDataSqlType binaryData() {
		return new BinaryDataSqlType();
	}
}
