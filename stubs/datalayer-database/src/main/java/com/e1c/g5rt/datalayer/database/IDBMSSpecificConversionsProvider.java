/*
 * Stand-in for the runtime's interface of a server's type conversions.
 */
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;

/**
 * Maps the runtime's primitive types to one database server's types and constants.
 */
public interface IDBMSSpecificConversionsProvider {

	/**
	 * @return the value as a SQL constant of the server's type for the type
	 */
	SqlExpression getConstantExpression(PrimitiveTypeMirror type, Object value);

	/**
	 * @return the value as a constant of the source language
	 */
	SourceExpression getConstantSourceExpression(PrimitiveTypeMirror type, Object value);

	/**
	 * @return the Java class that a column of the type is read as
	 */
	Class<?> getColumnClass(PrimitiveTypeMirror type);

	/**
	 * @return the server's column type for the type and its lengths
	 */
	SqlType getDbColumnType(PrimitiveTypeMirror type, boolean fixed, Integer stringLength, Integer integerLength,
			Integer fractionalLength, Integer binaryLength, Boolean caseSensitive);

	/**
	 * @return the collation of string columns
	 */
	SqlIdentifier getCollationName(IDbmsVersion version, boolean caseSensitive);

	/**
	 * @return whether a bulk insert needs a connection of its own
	 */
	boolean bulkInsertExclusiveConnectionUse();

	/**
	 * @return the provider for databases made under that version of the mapping
	 */
	IDBMSSpecificConversionsProvider getLegacyConversionsProvider(Version version);

	/**
	 * Versions of the mapping.
	 */
	enum Version {
		/**
		 * The current mapping.
		 */
		DEFAULT,
		/**
		 * Whole numbers are kept in the server's integer types.
		 */
		USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
	}
}
