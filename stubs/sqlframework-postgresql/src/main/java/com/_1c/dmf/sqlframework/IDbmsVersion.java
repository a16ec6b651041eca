/*
 * Stand-in for the SQL framework's database server version; nothing here reads it.
 */
package com._1c.dmf.sqlframework;

/**
 * The version of a database server.
 */
public interface IDbmsVersion {
}
