/*
 * Maps primitive type natures to PostgreSQL column types, typed SQL constants, source constants
 * and Java column classes for the default storage mode, in which every Decimal column is numeric.
 * Each method switches on type.getNature() and returns one of the shared static type constants, so
 * all callers go through INSTANCE. getLegacyConversionsProvider switches to
 * LegacyPostgresSpecificConversionsProvider when whole numbers are to be kept in native integer
 * columns; the legacy class hands every other version back here.
 */
package com.e1c.g5rt.datalayer.postgres.internal;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.BinaryDataSqlType;
import com._1c.dmf.sql.types.CommonTypes;
import com._1c.dmf.sql.types.postgresql.BigIntegerPostgresqlType;
import com._1c.dmf.sql.types.postgresql.ByteAPostgresqlType;
import com._1c.dmf.sql.types.postgresql.CiTextPostgresqlType;
import com._1c.dmf.sql.types.postgresql.DatePostgresqlType;
import com._1c.dmf.sql.types.postgresql.Int2PostgresqlType;
import com._1c.dmf.sql.types.postgresql.Int4PostgresqlType;
import com._1c.dmf.sql.types.postgresql.NumericPostgresqlType;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sql.types.postgresql.TextPostgresqlType;
import com._1c.dmf.sql.types.postgresql.TimePostgresqlType;
import com._1c.dmf.sql.types.postgresql.TimestampPostgresqlType;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.math.BigDecimal;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * Провайдер соответствий типов языка резальтирующих их SQL- и Source-выражений postgres.
 * <p><b>Тип PostgreSQL && Тип SQL && Тип Java</b></p>
 * <table border='1' cellpadding='2' cellspacing='0'>
 * <tr><td>numeric      </td><td>Decimal                       </td><td>java.math.BigDecimal      </td><tr>
 * <tr><td>date         </td><td>Date                          </td><td>org.threeten.bp.LocalDate </td><tr>
 * <tr><td>time         </td><td>Time                          </td><td>org.threeten.bp.LocalTime </td><tr>
 * <tr><td>timestamp    </td><td>Timestamp                     </td><td>org.threeten.bp.LocalDateTime</td><tr>
 * <tr><td>citext       </td><td>Text                          </td><td>java.lang.String          </td><tr>
 * <tr><td>bytea        </td><td>Blob                          </td><td>byte[]                    </td><tr>
 * <tr><td>int4         </td><td>Integer                       </td><td>java.lang.Integer         </td><tr>
 * </table>
 *
 */
public final class PostgresSpecificConversionsProvider implements IDBMSSpecificConversionsProvider {

	/**
	 * Shared singleton. It is declared before the other static fields, so it is built while they
	 * are still null; that works only because the constructor reads none of them.
	 */
	public static final PostgresSpecificConversionsProvider INSTANCE = new PostgresSpecificConversionsProvider();

	private static final int DEFAULT_PRECISION = 18;
	private static final int DEFAULT_SCALE = 5;
	/**
	 * Type of every Decimal constant, numeric(18, 5), whatever column the constant meets; column
	 * types come from getDbColumnType.
	 */
	private static final NumericPostgresqlType DEFAULT_NUMBER_TYPE = PostgresqlTypes.numeric(DEFAULT_PRECISION, DEFAULT_SCALE);

	/**
	 * Every Binary column gets this bytea type built with the false flag, whatever binaryLength
	 * is.
	 */
	private static final ByteAPostgresqlType BYTEA_NO_PLAIN_STORAGE = PostgresqlTypes.bytea(false);
	private static final DatePostgresqlType DATE_TYPE = PostgresqlTypes.date();
	private static final TimePostgresqlType TIME_TYPE = PostgresqlTypes.time();
	private static final TimestampPostgresqlType TIMESTAMP = PostgresqlTypes.timestamp();
	private static final CiTextPostgresqlType CITEXT = PostgresqlTypes.citext();
	private static final TextPostgresqlType TEXT = PostgresqlTypes.text();
	private static final BinaryDataSqlType BINARY_DATA_SQL_TYPE = CommonTypes.binaryData();
	private static final BigIntegerPostgresqlType BIG_INTEGER_POSTGRESQL_TYPE = PostgresqlTypes.bigInteger();
	private static final Int4PostgresqlType INT_4_POSTGRESQL_TYPE = PostgresqlTypes.int4();
	private static final Int2PostgresqlType INT_2_POSTGRESQL_TYPE = PostgresqlTypes.int2();

	/**
	 * The single collation returned for every server version and both case modes.
	 */
	private static final SqlIdentifier COLLATION_NAME = SqlIdentifier.name("ru_g5_icu"); //$NON-NLS-1$

	private PostgresSpecificConversionsProvider() {
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getConstantExpression(PrimitiveTypeMirror, Object)
	 */
	@Nonnull
	@Override
	public SqlExpression getConstantExpression(PrimitiveTypeMirror type, Object value) {
		// The nature picks the literal's SQL type: a Decimal 3.5 becomes a numeric(18, 5) constant
		// and a String becomes a citext constant. Natures without a case throw
		// IllegalArgumentException.
		switch (type.getNature()) {
		case Null:
			return SqlExpressions.nullConstant();
		case Decimal:
			return SqlExpressions.constant(DEFAULT_NUMBER_TYPE, value);
		case LocalDate:
			return SqlExpressions.constant(DATE_TYPE, value);
		case LocalTime:
			return SqlExpressions.constant(TIME_TYPE, value);
		case LocalDateTime:
			return SqlExpressions.constant(TIMESTAMP, value);
		case String:
			return SqlExpressions.constant(CITEXT, value);
		case Binary:
			// The value must be a ByteString, and its byte array from asUnsafeByteArray goes into
			// the literal; any other type fails the cast.
			return SqlExpressions.constant(BINARY_DATA_SQL_TYPE, ((ByteString) value).asUnsafeByteArray());
		case Integer:
			return SqlExpressions.constant(INT_4_POSTGRESQL_TYPE, value);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getConstantSourceExpression(PrimitiveTypeMirror, Object)
	 */
	@Nonnull
	@Override
	public SourceExpression getConstantSourceExpression(PrimitiveTypeMirror type, Object value) {
		// Passes the value through unchanged as a source constant, with Boolean accepted too; only
		// Binary is unwrapped to the ByteString's bytes.
		switch (type.getNature()) {
		case Null:
			return SourceExpressions.null_();
		case Decimal:
			return SourceExpressions.constant(value);
		case LocalDate:
			return SourceExpressions.constant(value);
		case LocalTime:
			return SourceExpressions.constant(value);
		case LocalDateTime:
			return SourceExpressions.constant(value);
		case String:
			return SourceExpressions.constant(value);
		case Binary:
			return SourceExpressions.constant(((ByteString) value).asUnsafeByteArray());
		case Integer:
			return SourceExpressions.constant(value);
		case Boolean:
			return SourceExpressions.constant(value);
		// TODO а что будет со следующим?
		// org.threeten.bp.Duration
		// org.threeten.bp.Period
		// G5 UUID
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getColumnClass(PrimitiveTypeMirror)
	 */
	@Nonnull
	@Override
	public Class<?> getColumnClass(PrimitiveTypeMirror type) {
		// Java class a column of the nature is read as; Boolean and Long are accepted, and any
		// other nature throws.
		switch (type.getNature()) {
		case Decimal:
			return BigDecimal.class;
		case LocalDate:
			return LocalDate.class;
		case LocalTime:
			return LocalTime.class;
		case LocalDateTime:
			return LocalDateTime.class;
		case String:
			return String.class;
		case Binary:
			return byte[].class;
		case Integer:
			return Integer.class;
		case Boolean:
			return Boolean.class;
		case Long:
			return Long.class;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getDbColumnType(PrimitiveTypeMirror, boolean, Integer, Integer, Integer, Integer, Boolean)
	 */
	@Nonnull
	@Override
	public SqlType getDbColumnType(PrimitiveTypeMirror type, boolean fixed, @Nullable Integer stringLength,
			@Nullable Integer integerLength, @Nullable Integer fractionalLength, @Nullable Integer binaryLength, @Nullable Boolean caseSensitive) {
		// Only Decimal uses the two numeric lengths and only String uses caseSensitive; the other
		// arguments do not affect the result.
		switch(type.getNature()) {
			case Decimal:
				G5Preconditions.checkArgumentNotNull(fractionalLength);
				G5Preconditions.checkArgumentNotNull(integerLength);
				// Decimal always becomes numeric, even with no fractional part: integerLength 10
				// with fractionalLength 0 gives numeric(10, 0), where the legacy provider would
				// give bigint.
				int precision = integerLength + fractionalLength;
				return PostgresqlTypes.numeric(precision, fractionalLength);
			case LocalDate:
				return DATE_TYPE;
			case LocalTime:
				return TIME_TYPE;
			case LocalDateTime:
				return TIMESTAMP;
			case String:
				// A true caseSensitive gives text and anything else gives citext; the Boolean is
				// unboxed, so String callers must supply it.
				if (caseSensitive) {
					return TEXT;
				}
				return CITEXT;
			case Binary:
				return BYTEA_NO_PLAIN_STORAGE;
			case Integer:
				return INT_4_POSTGRESQL_TYPE;
		default:
			break;
		}
		// Reached by every unlisted nature through the default break.
		throw new IllegalArgumentException();
	}

	@Nonnull
	@Override
	public SqlIdentifier getCollationName(IDbmsVersion version, boolean caseSensitive) {
		// Neither version nor caseSensitive changes the result.
		return COLLATION_NAME;
	}

	/**
	 * Возвращает true.
	 */
	@Override
	public boolean bulkInsertExclusiveConnectionUse() {
		return true;
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getLegacyConversionsProvider(Version)
	 */
	@Nonnull
	@Override
	public IDBMSSpecificConversionsProvider getLegacyConversionsProvider(Version version) {
		// Only USE_DB_INT_TYPE_FOR_NUMERIC_VALUES switches to the integer-column provider; every
		// other version keeps this provider.
		if (Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES.equals(version)) {
			return LegacyPostgresSpecificConversionsProvider.INSTANCE;
		} else {
			return this;
		}
	}

}
