/*
 * Extends the PostgreSQL JDBC driver's simple data source so that each connection from
 * getConnection(user, password) first runs one combined SET statement. It covers string escaping,
 * client encoding, merge joins and lock wait time, and the connection is returned only after that
 * statement succeeds.
 */
package com.e1c.g5rt.datalayer.postgres.internal;

import com.e1c.g5.datalayer.misc.UseAutoCloseableKt;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * PGSimpleDataSource, сконфигурированный для работы с G5
 */
public final class PGSimpleDataSourceForG5 extends PGSimpleDataSource {

    /**
     * Команда для отключения стандартной обработки обратной косой черты в строковых литералах
     */
    private final static String DISABLE_STD_CONFORMING = "SET standard_conforming_strings = off"; //$NON-NLS-1$

    /**
     * Команда для выключения предупреждений от экранирования в литералах
     */
    private final static String DISABLE_ESCAPE_WARNING = "SET escape_string_warning = off"; //$NON-NLS-1$

    /**
     * Команда для установки явной кодировки
     */
    private final static String SET_CLIENT_ENCODING = "SET client_encoding = 'utf8'"; //$NON-NLS-1$

    /**
     * Команда для отключения mergejoin
     */
    private final static String DISABLE_MERGE_JOINS = "SET enable_mergejoin = off"; //$NON-NLS-1$

    /**
     * PostgreSQL reads a unitless lock_timeout as milliseconds, so a lock wait in these sessions
     * fails after 20 seconds.
     */
    private final static String SET_LOCK_TIMEOUT = "SET lock_timeout = 20000"; //$NON-NLS-1$

    /**
     * The settings are joined with semicolons into one string, so a single execute call applies
     * all of them on the new session.
     */
    private final static String STATEMENT = String.join(";", //$NON-NLS-1$
            Arrays.asList(DISABLE_STD_CONFORMING,
                    DISABLE_ESCAPE_WARNING,
                    SET_CLIENT_ENCODING,
                    DISABLE_MERGE_JOINS,
                    SET_LOCK_TIMEOUT));

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Connection conn = super.getConnection(user, password);
        // try-with-resources closes only the Statement; the connection stays open and passes to
        // the caller.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(STATEMENT);
        } catch (SQLException e) {
            // On failure the connection is handed to closeFinally together with the exception, and
            // the exception is rethrown. No connection that lacks the session settings ever
            // reaches a caller.
            UseAutoCloseableKt.closeFinally(conn, e);
            throw e;
        }
        return conn;
    }
}
