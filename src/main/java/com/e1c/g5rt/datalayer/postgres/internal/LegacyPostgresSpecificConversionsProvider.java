/*
 * Maps the platform's primitive type natures to PostgreSQL column types, typed SQL constants,
 * source constants and Java column classes, for the mode where whole numbers are stored in native
 * integer columns. Every method switches on type.getNature() and returns one of the shared static
 * type constants, so callers work through the single INSTANCE. It matches
 * PostgresSpecificConversionsProvider except in getDbColumnType, where a Decimal with no
 * fractional part is narrowed by getNumberKind to int2, int4, bigint or numeric. The two providers
 * point to each other through getLegacyConversionsProvider.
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
 * Провайдер соответствий типов языка резальтирующих их SQL- и Source-выражений для случая хранения
 * целочисленных значений в целочисленных типах базы.
 * <p><b>Тип PostgreSQL && Тип SQL && Тип Java</b></p>
 * <table border='1' cellpadding='2' cellspacing='0'>
 * <tr><td>numeric      </td><td>Decimal                       </td><td>java.math.BigDecimal      </td><tr>
 * <tr><td>date         </td><td>Date                          </td><td>org.threeten.bp.LocalDate </td><tr>
 * <tr><td>time         </td><td>Time                          </td><td>org.threeten.bp.LocalTime </td><tr>
 * <tr><td>timestamp    </td><td>Timestamp                     </td><td>org.threeten.bp.LocalDateTime</td><tr>
 * <tr><td>citext       </td><td>Text                          </td><td>java.lang.String          </td><tr>
 * <tr><td>bytea        </td><td>Blob                          </td><td>byte[]                    </td><tr>
 * <tr><td>int4         </td><td>Integer                       </td><td>java.lang.Integer         </td><tr>
 * <tr><td>int8         </td><td>Integer                       </td><td>java.lang.Long            </td><tr>
 * </table>
 *
 */
public final class LegacyPostgresSpecificConversionsProvider implements IDBMSSpecificConversionsProvider {

	/**
	 * Shared singleton. It is declared before the other static fields, so it is built while they
	 * are still null; that works only because the constructor reads none of them.
	 */
	public static final LegacyPostgresSpecificConversionsProvider INSTANCE = new LegacyPostgresSpecificConversionsProvider();

	private static final int DEFAULT_PRECISION = 18;
	private static final int DEFAULT_SCALE = 5;
	/**
	 * Type of every Decimal constant built by getConstantExpression, numeric(18, 5), whatever
	 * column the constant is later compared with; column types come from getDbColumnType instead.
	 */
	private static final NumericPostgresqlType DEFAULT_NUMBER_TYPE = PostgresqlTypes.numeric(DEFAULT_PRECISION, DEFAULT_SCALE);


	/**
	 * Every Binary column gets this bytea type built with the false flag; getDbColumnType does not
	 * look at binaryLength.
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
	 * The one collation that getCollationName returns for every server version and for both case
	 * modes.
	 */
	private static final SqlIdentifier COLLATION_NAME = SqlIdentifier.name("ru_g5_icu"); //$NON-NLS-1$

	/**
	 * Private, so INSTANCE stays the only object.
	 */
	private LegacyPostgresSpecificConversionsProvider() {
	}

	/**
	 * @see IDBMSSpecificConversionsProvider#getConstantExpression(PrimitiveTypeMirror, Object)
	 */
	@Nonnull
	@Override
	public SqlExpression getConstantExpression(PrimitiveTypeMirror type, Object value) {
		// Turns a constant into a typed SQL literal, and the nature picks the literal's type: a
		// Decimal 3.5 becomes a numeric(18, 5) constant and an Integer 7 becomes an int4 constant.
		// Natures without a case throw IllegalArgumentException.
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
			// String constants are always typed citext; the case-sensitive choice between text and
			// citext exists only in getDbColumnType.
			return SqlExpressions.constant(CITEXT, value);
		case Binary:
			// The value must be a ByteString, and the literal carries its byte array from
			// asUnsafeByteArray. Any other value type fails the cast with ClassCastException.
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
		// Builds a source-level constant that passes the value through unchanged; unlike
		// getConstantExpression, it also accepts Boolean. Only Binary is converted, to the
		// ByteString's byte array.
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
		// Gives the Java class that a column of this nature is read as, following the table in the
		// class comment; Boolean and Long are accepted here, and any other nature throws.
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
		// Only Decimal reads integerLength and fractionalLength, and only String reads
		// caseSensitive; fixed, stringLength and binaryLength play no part in the result.
		switch(type.getNature()) {
			case Decimal:
				// Both lengths are required for Decimal, and they are checked before they are
				// unboxed below.
				G5Preconditions.checkArgumentNotNull(fractionalLength);
				G5Preconditions.checkArgumentNotNull(integerLength);
				// A fractional part keeps numeric, with precision equal to the integer digits plus
				// the fractional digits: integerLength 10 with fractionalLength 2 gives
				// numeric(12, 2).
				if (fractionalLength != 0) {
					int precision = integerLength + fractionalLength;
					return PostgresqlTypes.numeric(precision, fractionalLength);
				} else {
					// Whole numbers go to the narrowest native integer type. integerLength 4 gives
					// int2, 9 gives int4, 10 gives bigint and 20 gives numeric(20, 0).
					switch (getNumberKind(integerLength)) {
					case SMALL:
						return INT_2_POSTGRESQL_TYPE;
					case INT:
						return INT_4_POSTGRESQL_TYPE;
					case LONG:
						return BIG_INTEGER_POSTGRESQL_TYPE;
					// Any kind not listed falls through to NUMERIC, so a new NumberKind still gets
					// a numeric column rather than an exception.
					default: //  $FALL-THROUGH$
					case NUMERIC:
						return PostgresqlTypes.numeric(integerLength, 0);
					}
				}
			case LocalDate:
				return DATE_TYPE;
			case LocalTime:
				return TIME_TYPE;
			case LocalDateTime:
				return TIMESTAMP;
			case String:
				// A true caseSensitive gives text and anything else gives citext; the Boolean is
				// unboxed here, so String callers must pass it.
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
		// Reached by every nature the switch does not list, through its default break.
		throw new IllegalArgumentException();
	}

	@Nonnull
	@Override
	public SqlIdentifier getCollationName(IDbmsVersion version, boolean caseSensitive) {
		// Neither version nor caseSensitive is consulted.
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
	 * @see IDBMSSpecificConversionsProvider#getLegacyConversionsProvider(IDBMSSpecificConversionsProvider.Version)
	 */
	@Nonnull
	@Override
	public IDBMSSpecificConversionsProvider getLegacyConversionsProvider(Version version) {
		// This class handles only the USE_DB_INT_TYPE_FOR_NUMERIC_VALUES version. Every other
		// version is resolved by PostgresSpecificConversionsProvider, which returns itself for
		// those versions, so the lookup ends after one hop.
		if (Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES.equals(version)) {
			return this;
		} else {
			return PostgresSpecificConversionsProvider.INSTANCE.getLegacyConversionsProvider(version);
		}
	}

	/**
	 * Возвращает родной тип, которым должны представляться числовые данные указанной длины целой части.
	 * <p>
	 * Учитывает, что в PostgreSQL отсутствует тип byte.
	 */
	NumberKind getNumberKind(int integerLength) {
		// The limits are digit counts that fit each native range: 4 digits (at most 9999) fit
		// int2, 9 digits fit int4 and 18 digits fit int8. There is no one-byte step, and a zero or
		// negative length also gives SMALL.
		return integerLength <= 4 ? NumberKind.SMALL : integerLength <= 9 ? NumberKind.INT : integerLength <= 18 ? NumberKind.LONG : NumberKind.NUMERIC;
	}


	/**
	 * Семейство целочисленных типов, применяемых для хранения целочисленных данных в базе.
	 */
	static enum NumberKind {
		/**
		 * Для хранения целых не более четырех знаков.
		 */
		SMALL,
		/**
		 * Для хранения целых не более девяти знаков.
		 */
		INT,
		/**
		 * Для хранения целых не более восемнадцати знаков.
		 */
		LONG,
		/**
		 * Для хранения целых больше восемнадцати знаков.
		 */
		NUMERIC;
	}

}
