/*
 * Stand-in for the runtime's annotation of the same name: a marker with no checks behind it.
 */
package com.e1c.annotations;

/**
 * The element is never null.
 */
public @interface Nonnull {
}
