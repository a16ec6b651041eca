/*
 * Stand-in for the SQL framework's expression; it holds only a text that tells the expression.
 */
package com._1c.dmf.sql;

/**
 * A SQL expression.
 */
public final class SqlExpression {

	private final String text;

	public SqlExpression(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
