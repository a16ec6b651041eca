/**
 * Stand-in for the SQL framework's PostgreSQL module: the database type, the data source factory,
 * and the SQL and source types and constants that the conversions providers build. It generates no
 * SQL; a type's and a constant's toString tells what was chosen.
 */
module com._1c.dmf.sqlframework.postgresql {
	exports com._1c.dmf.common;
	exports com._1c.dmf.sqlframework;
	exports com._1c.dmf.sqlframework.postgresql;
	exports com._1c.dmf.sql;
	exports com._1c.dmf.sql.expressions;
	exports com._1c.dmf.sql.types;
	exports com._1c.dmf.sql.types.postgresql;
	exports com._1c.dmf.source;
	exports com._1c.dmf.source.expression;

	requires transitive java.sql;
}
