/**
 * Stand-in for the runtime's database API, which database modules such as the PostgreSQL one
 * implement: connection infos, data sources, the conversions provider's interface, the connection
 * exception and the base provider.
 */
module com.e1c.g5rt.datalayer.database {
	exports com.e1c.g5rt.datalayer.database;

	requires transitive java.sql;
	requires transitive com._1c.dmf.sqlframework.postgresql;
	requires transitive datalayer.typemirrors.dbms;
}
