/*
 * Stand-in for the SQL framework's column type; it holds only the type's SQL text.
 */
package com._1c.dmf.sql;

/**
 * A SQL type.
 */
public abstract class SqlType {

	private final String sql;

	protected SqlType(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
