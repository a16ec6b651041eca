/*
 * Stand-in for the runtime's mirror of a primitive type: it only tells the type's nature.
 */
package com.e1c.g5.datalayer.typemirrors;

/**
 * A primitive type of the runtime's language.
 */
public interface PrimitiveTypeMirror {

	/**
	 * @return what kind of value the type holds
	 */
	Nature getNature();

	/**
	 * The kinds of primitive values.
	 */
	enum Nature {
		Null, Decimal, LocalDate, LocalTime, LocalDateTime, String, Binary, Integer, Boolean, Long
	}
}
