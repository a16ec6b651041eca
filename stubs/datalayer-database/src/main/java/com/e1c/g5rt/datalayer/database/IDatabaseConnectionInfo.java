/*
 * Stand-in for the runtime's description of a database connection.
 */
package com.e1c.g5rt.datalayer.database;

import java.io.Serializable;

/**
 * What a provider needs to reach one database.
 */
public interface IDatabaseConnectionInfo extends Serializable {
}
