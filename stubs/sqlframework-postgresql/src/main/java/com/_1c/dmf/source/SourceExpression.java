/*
 * Stand-in for the SQL framework's source expression; it holds only a text that tells the
 * expression.
 */
package com._1c.dmf.source;

/**
 * An expression of the source language.
 */
public final class SourceExpression {

	private final String text;

	public SourceExpression(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
