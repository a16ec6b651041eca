/**
 * Module that exports only the Postgres data-layer package and re-exports the database module, so
 * its interfaces are visible to users of this module.
 */
module com.e1c.g5rt.datalayer.postgres {

	exports com.e1c.g5rt.datalayer.postgres;

	requires java.naming;
	requires com.zaxxer.hikari;
	requires org.postgresql.jdbc;
	requires org.slf4j;
	requires transitive com.e1c.g5rt.datalayer.database;
	requires kotlin.stdlib;
	requires com.e1c.g5rt.utils.common;
	requires com.e1c.g5rt.bytes;
	requires com._1c.dmf.sqlframework.postgresql;
	requires datalayer.misc;
	requires datalayer.typemirrors.dbms;
}
