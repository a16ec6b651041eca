/*
 * Stand-in for the SQL framework's expression factory: the constants, told as value::type.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;

import java.util.HexFormat;

/**
 * Builds SQL expressions.
 */
public final class SqlExpressions {

	private SqlExpressions() {
	}

	/**
	 * @param type the constant's SQL type
	 * @param value the value; a byte array is told in hex
	 * @return the typed constant
	 */
	public static SqlExpression constant(SqlType type, Object value) {
		return new SqlExpression((value instanceof byte[] bytes ? HexFormat.of().formatHex(bytes) : value) + "::" + type);
	}

	/**
	 * @return the NULL constant
	 */
	public static SqlExpression nullConstant() {
		return new SqlExpression("NULL");
	}
}
