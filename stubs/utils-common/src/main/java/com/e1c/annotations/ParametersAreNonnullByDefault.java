/*
 * Stand-in for the runtime's annotation of the same name: a marker with no checks behind it.
 */
package com.e1c.annotations;

/**
 * Parameters in the annotated package are non-null unless annotated otherwise.
 */
public @interface ParametersAreNonnullByDefault {
}
