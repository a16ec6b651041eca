/*
 * Stand-in for the SQL framework's source expression factory: the constants, told by their values.
 */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

import java.util.HexFormat;

/**
 * Builds source expressions.
 */
public final class SourceExpressions {

	private SourceExpressions() {
	}

	/**
	 * @param value the value; a byte array is told in hex
	 * @return the constant
	 */
	public static SourceExpression constant(Object value) {
		return new SourceExpression(String.valueOf(value instanceof byte[] bytes ? HexFormat.of().formatHex(bytes) : value));
	}

	/**
	 * @return the null constant
	 */
	public static SourceExpression null_() {
		return new SourceExpression("null");
	}
}
