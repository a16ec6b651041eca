/**
 * Stand-in for the runtime's common utilities module: the annotations and argument checks that the
 * PostgreSQL module calls, and Guava, which that module uses without requiring it.
 */
module com.e1c.g5rt.utils.common {
	exports com.e1c.annotations;
	exports com.e1c.g5rt.utils.common;

	requires transitive com.google.common;
}
