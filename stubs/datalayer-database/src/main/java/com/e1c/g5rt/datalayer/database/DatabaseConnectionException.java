/*
 * Stand-in for the runtime's exception of a failed database operation.
 */
package com.e1c.g5rt.datalayer.database;

/**
 * A database operation failed for the cause it tells.
 */
public class DatabaseConnectionException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final DatabaseExceptionCause exceptionCause;

	public DatabaseConnectionException(DatabaseExceptionCause exceptionCause) {
		super(exceptionCause.name());
		this.exceptionCause = exceptionCause;
	}

	public DatabaseConnectionException(DatabaseExceptionCause exceptionCause, Throwable cause) {
		super(exceptionCause.name(), cause);
		this.exceptionCause = exceptionCause;
	}

	/**
	 * @return why the operation failed
	 */
	public DatabaseExceptionCause getExceptionCause() {
		return exceptionCause;
	}

	/**
	 * Why a database operation failed.
	 */
	public enum DatabaseExceptionCause {
		DATABASE_ALREADY_EXISTS,
		DATABASE_DOES_NOT_EXIST,
		DATABASE_INVALID_PASSWORD,
		INVALID_AUTHORIZATION_SPECIFICATION,
		DRIVER_INITIALIZATION_PROBLEM
	}
}
