/*
 * Stand-in for the SQL framework's PostgreSQL types factory.
 */
package com._1c.dmf.sql.types.postgresql;

/**
 * Builds PostgreSQL types.
 */
public final class PostgresqlTypes {

	private PostgresqlTypes() {
	}

	public static NumericPostgresqlType numeric(int precision, int scale) {
		return new NumericPostgresqlType(precision, scale);
	}

	/**
	 * @param plainStorage whether the column's values stay uncompressed in the row; this stand-in
	 *            writes no DDL, so the flag is not kept
	 */
	public static ByteAPostgresqlType bytea(boolean plainStorage) {
		return new ByteAPostgresqlType();
	}

	public static DatePostgresqlType date() {
		return new DatePostgresqlType();
	}

	public static TimePostgresqlType time() {
		return new TimePostgresqlType();
	}

	public static TimestampPostgresqlType timestamp() {
		return new TimestampPostgresqlType();
	}

	public static CiTextPostgresqlType citext() {
		return new CiTextPostgresqlType();
	}

	public static TextPostgresqlType text() {
		return new TextPostgresqlType();
	}

	public static BigIntegerPostgresqlType bigInteger() {
		return new BigIntegerPostgresqlType();
	}

	public static Int2PostgresqlType int2() {
		return new Int2PostgresqlType();
	}

	public static Int4PostgresqlType int4() {
		return new Int4PostgresqlType();
	}
}
