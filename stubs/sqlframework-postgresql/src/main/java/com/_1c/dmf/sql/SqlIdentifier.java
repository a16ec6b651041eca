/*
 * Stand-in for the SQL framework's identifier.
 */
package com._1c.dmf.sql;

/**
 * A SQL name, such as a collation's.
 */
public final class SqlIdentifier {

	private final String name;

	private SqlIdentifier(String name) {
		this.name = name;
	}

	/**
	 * @param name the name
	 * @return the identifier of that name
	 */
	public static SqlIdentifier name(String name) {
		return new SqlIdentifier(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
