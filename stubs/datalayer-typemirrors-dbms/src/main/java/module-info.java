/**
 * Stand-in for the runtime's type mirrors module, with ThreeTen backport, whose classes hold the
 * date and time values.
 */
module datalayer.typemirrors.dbms {
	exports com.e1c.g5.datalayer.typemirrors;

	requires transitive org.threeten.bp;
}
