/*
 * Stand-in for the runtime's helpers on AutoCloseable, written in Java under the class name that
 * Kotlin gives the file's functions.
 */
package com.e1c.g5.datalayer.misc;

/**
 * Closing helpers for {@link AutoCloseable}.
 */
public final class UseAutoCloseableKt {

	private UseAutoCloseableKt() {
	}

	/**
	 * Closes the resource after a failure; a failure while closing is added to the given
	 * exception as suppressed, so the first one stays the one that is thrown.
	 *
	 * @param resource the resource to close
	 * @param cause the exception that ends the resource's use
	 */
	public static void closeFinally(AutoCloseable resource, Throwable cause) {
		try {
			resource.close();
		} catch (Throwable e) {
			cause.addSuppressed(e);
		}
	}
}
