/*
 * Stand-in for the runtime's argument checks: the three that the PostgreSQL module calls.
 */
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {

	private G5Preconditions() {
	}

	/**
	 * @param value the argument
	 * @throws IllegalArgumentException if the value is null
	 */
	public static void checkArgumentNotNull(@Nullable Object value) {
		if (value == null) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param value the argument
	 * @param message the exception's message
	 * @throws IllegalArgumentException if the value is null
	 */
	public static void checkArgumentNotNull(@Nullable Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @param value the argument
	 * @param message the exception's message
	 * @throws IllegalArgumentException if the value is null or empty
	 */
	public static void checkIsNotNullOrEmpty(@Nullable String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
