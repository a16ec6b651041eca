/*
 * Checks the PostgreSQL type mapping of a fresh provider in two forms: the current one and the
 * legacy one that keeps whole numbers in integer columns. The two helpers fix every argument of
 * getDbColumnType except the ones a test varies, and each result is compared by its toString text.
 * Both providers must lead to each other through getLegacyConversionsProvider, and both must
 * refuse the same inputs they cannot map.
 */
package com.e1c.g5rt.datalayer.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Nature;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider.Version;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;

class ConversionsProviderTest {

	private final IDBMSSpecificConversionsProvider current = new PostgresDatasourceProvider().getDatabaseSpecificConversionsProvider();
	private final IDBMSSpecificConversionsProvider legacy = current.getLegacyConversionsProvider(Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES);

	/**
	 * PrimitiveTypeMirror has only getNature to implement, so a lambda that returns the nature is
	 * a complete type.
	 */
	private static PrimitiveTypeMirror type(Nature nature) {
		return () -> nature;
	}

	/**
	 * String length, binary length and case sensitivity are null, so only the integer and
	 * fractional lengths decide the decimal column.
	 */
	private static String decimalColumn(IDBMSSpecificConversionsProvider provider, Integer integerLength, Integer fractionalLength) {
		return provider.getDbColumnType(type(Nature.Decimal), false, null, integerLength, fractionalLength, null, null).toString();
	}

	/**
	 * String and binary lengths are fixed at 10 and the decimal lengths are null, so the nature
	 * and case sensitivity pick the column; null case sensitivity is used where it should not
	 * matter.
	 */
	private static String column(IDBMSSpecificConversionsProvider provider, Nature nature, Boolean caseSensitive) {
		return provider.getDbColumnType(type(nature), false, 10, null, null, 10, caseSensitive).toString();
	}

	@Test
	void mapsTypesToPostgresql() {
		// Precision is expected to be the integer length plus the fractional length: 10 + 2 gives
		// numeric(12, 2).
		assertEquals("numeric(12, 2)", decimalColumn(current, 10, 2));
		assertEquals("numeric(4, 0)", decimalColumn(current, 4, 0));
		assertEquals("text", column(current, Nature.String, true));
		assertEquals("citext", column(current, Nature.String, false));
		assertEquals(List.of("date", "time", "timestamp", "bytea", "int4"), List.of(column(current, Nature.LocalDate, null),
				column(current, Nature.LocalTime, null), column(current, Nature.LocalDateTime, null),
				column(current, Nature.Binary, null), column(current, Nature.Integer, null)));

		assertEquals("3.5::numeric(18, 5)", current.getConstantExpression(type(Nature.Decimal), new BigDecimal("3.5")).toString());
		assertEquals("abc::citext", current.getConstantExpression(type(Nature.String), "abc").toString());
		// The bytes 1 and -1 are expected as hex 01ff, so the signed -1 shows as ff.
		assertEquals("01ff::binary", current.getConstantExpression(type(Nature.Binary), new ByteString(new byte[] {1, -1})).toString());
		assertEquals("NULL", current.getConstantExpression(type(Nature.Null), null).toString());
		// Boolean has a source constant here, although getConstantExpression refuses it in
		// refusesWhatItCannotMap.
		assertEquals("true", current.getConstantSourceExpression(type(Nature.Boolean), true).toString());
		assertEquals("01ff", current.getConstantSourceExpression(type(Nature.Binary), new ByteString(new byte[] {1, -1})).toString());
		assertEquals(LocalDate.class, current.getColumnClass(type(Nature.LocalDate)));
		assertEquals(byte[].class, current.getColumnClass(type(Nature.Binary)));
		assertEquals(Long.class, current.getColumnClass(type(Nature.Long)));
		assertEquals("ru_g5_icu", current.getCollationName(new com._1c.dmf.sqlframework.IDbmsVersion() {}, true).toString());
		assertTrue(current.bulkInsertExclusiveConnectionUse());
		// Asking the current provider for DEFAULT returns that same object.
		assertSame(current, current.getLegacyConversionsProvider(Version.DEFAULT));
	}

	@Test
	void legacyKeepsWholeNumbersInIntegerColumns() {
		// Whole numbers with no fraction go to integer types by digit count: 4 gives int2, 5 and 9
		// give int4, 10 and 18 give bigint, and 19 falls back to numeric(19, 0).
		assertEquals(List.of("int2", "int4", "int4", "bigint", "bigint", "numeric(19, 0)"), List.of(decimalColumn(legacy, 4, 0),
				decimalColumn(legacy, 5, 0), decimalColumn(legacy, 9, 0), decimalColumn(legacy, 10, 0), decimalColumn(legacy, 18, 0),
				decimalColumn(legacy, 19, 0)));
		// Once there is a fractional part, the legacy mapping also gives numeric.
		assertEquals("numeric(12, 2)", decimalColumn(legacy, 10, 2));
		assertEquals("citext", column(legacy, Nature.String, false));
		assertEquals("ru_g5_icu", legacy.getCollationName(new com._1c.dmf.sqlframework.IDbmsVersion() {}, false).toString());
		// The legacy provider answers with itself for its own version and with the current
		// provider for DEFAULT.
		assertSame(legacy, legacy.getLegacyConversionsProvider(Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES));
		assertSame(current, legacy.getLegacyConversionsProvider(Version.DEFAULT));
	}

	@Test
	void refusesWhatItCannotMap() {
		for (IDBMSSpecificConversionsProvider provider : List.of(current, legacy)) {
			// A decimal column needs both lengths, so a null integer length or a null fractional
			// length is refused.
			assertThrows(IllegalArgumentException.class, () -> decimalColumn(provider, null, 0));
			assertThrows(IllegalArgumentException.class, () -> decimalColumn(provider, 10, null));
			// Boolean has no column type, Long has no source constant and Null has no column
			// class, even though other methods accept these natures.
			assertThrows(IllegalArgumentException.class, () -> column(provider, Nature.Boolean, null));
			assertThrows(IllegalArgumentException.class, () -> provider.getConstantExpression(type(Nature.Boolean), true));
			assertThrows(IllegalArgumentException.class, () -> provider.getConstantSourceExpression(type(Nature.Long), 1L));
			assertThrows(IllegalArgumentException.class, () -> provider.getColumnClass(type(Nature.Null)));
		}
	}
}
