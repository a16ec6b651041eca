/*
 * Stand-in for the runtime's annotation of the same name: a marker with no checks behind it.
 */
package com.e1c.annotations;

/**
 * The element may be null.
 */
public @interface Nullable {
}
