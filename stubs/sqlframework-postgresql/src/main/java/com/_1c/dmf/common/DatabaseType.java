/*
 * Stand-in for the SQL framework's list of database kinds.
 */
package com._1c.dmf.common;

/**
 * The kinds of database server.
 */
public enum DatabaseType {
	POSTGRESQL
}
