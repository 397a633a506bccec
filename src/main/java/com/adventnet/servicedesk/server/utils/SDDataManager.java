/*
 * Holds the server settings, hands out database connections and runs single-row queries and
 * updates on them. Settings load once, when the class initialises, and getProperty checks a JVM
 * system property before the file. Each query or update opens its own connection through
 * getConnection and closes it with the statement, so nothing is pooled. The first connection also
 * runs the schema script, guarded by the schemaCreated flag.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.RunScript;

/**
 * The server settings and the database. Settings come from servicedesk.properties on the
 * classpath; a JVM system property of the same name overrides a key.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private final Properties settings = new Properties();
    /**
     * Set only after the script has run, so the script runs again on the next connection until one
     * run succeeds.
     */
    private boolean schemaCreated;

    private SDDataManager() {
        // If servicedesk.properties is missing, getResourceAsStream gives null and load throws
        // NullPointerException, which fails class initialisation.
        try (InputStream in = SDDataManager.class.getResourceAsStream("/servicedesk.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        // A -D system property wins over the file's key, e.g. -Dserver.host beats server.host in
        // the file; with neither set the result is null.
        return System.getProperty(key, settings.getProperty(key));
    }

    public String getProductName() {
        return getProperty("product.name");
    }

    /**
     * A connection to the database at db.url. The first one creates the tables of
     * servicedesk.sql that are missing.
     */
    public synchronized Connection getConnection() throws SQLException {
        // The method is synchronized, so two first callers cannot both run the script, and later
        // calls also take turns while opening.
        Connection connection = DriverManager.getConnection(getProperty("db.url"));
        if (!schemaCreated) {
            try (Reader script = new InputStreamReader(SDDataManager.class.getResourceAsStream("/servicedesk.sql"), StandardCharsets.UTF_8)) {
                RunScript.execute(connection, script);
            } catch (IOException e) {
                // The connection is not yet handed to the caller, so it is closed here before the
                // error propagates.
                connection.close();
                throw new SQLException("servicedesk.sql could not be read", e);
            }
            schemaCreated = true;
        }
        return connection;
    }

    /**
     * The first row of the query as column label to value, or null when there is none.
     */
    public Map<String, Object> queryRow(String sql, Object... params) throws SQLException {
        // Connection, statement and result set close in reverse order when the block exits,
        // including on the early null return.
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, params);
                ResultSet rs = statement.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            ResultSetMetaData metaData = rs.getMetaData();
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Keys are column labels, so an alias in SELECT X AS Y is stored under Y, and a
                // repeated label overwrites the earlier column.
                row.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
            return row;
        }
    }

    /**
     * Opens and closes its own connection like queryRow and returns the number of rows changed.
     */
    public int update(String sql, Object... params) throws SQLException {
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds to the first ?.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
