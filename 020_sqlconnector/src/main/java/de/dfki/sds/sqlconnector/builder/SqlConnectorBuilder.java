package de.dfki.sds.sqlconnector.builder;

import de.dfki.sds.sqlconnector.SqlConnector;
import de.dfki.sds.sqlconnector.impl.SqlConnectorImpl;

import org.apache.commons.dbcp2.BasicDataSource;

public class SqlConnectorBuilder {
    private static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
    private static final String DRIVER_POSTGRES = "org.postgresql.Driver";
    private static final String DRIVER_MARIADB = "org.mariadb.jdbc.Driver";
    private static final String DRIVER_MYSQL = "com.mysql.cj.jdbc.Driver";
    private static final String DRIVER_SQLITE = "org.sqlite.JDBC";

    private BasicDataSource source;

    public static SqlConnectorBuilder createNewSqlConnector(String driver, String url, String username, String password) {
        return new SqlConnectorBuilder(driver, url, username, password);
    }

    public static SqlConnectorBuilder createNewMariaDBConnector(String url, String username, String password) {
        return createNewSqlConnector(DRIVER_MARIADB, url, username, password);
    }

    public static SqlConnectorBuilder createNewMySQLConnector(String url, String username, String password) {
        return createNewSqlConnector(DRIVER_MYSQL, url, username, password);
    }

    public static SqlConnectorBuilder createNewOracleConnector(String url, String username, String password) {
        return createNewSqlConnector(DRIVER_ORACLE, url, username, password);
    }

    public static SqlConnectorBuilder createNewPostgresConnector(String url, String username, String password) {
        return createNewSqlConnector(DRIVER_POSTGRES, url, username, password);
    }

    public static SqlConnectorBuilder createNewSqliteConnector(String url, String username, String password) {
        return createNewSqlConnector(DRIVER_SQLITE, url, username, password);
    }

    public static SqlConnectorBuilder createNewSqliteFileConnector(String filename, SqlitePragma... sqliteSettings) {
        return createNewSqlConnector(
            DRIVER_SQLITE,
            "jdbc:sqlite:file:" + filename + SqlitePragma.toUrlParam(sqliteSettings),
            null, null);
    }

    // ############################################################

    private boolean blocking = false;

    private SqlConnectorBuilder(String driver, String url, String username, String password) {
        this.source = new BasicDataSource();
        // A null argument leaves that data source property untouched rather than setting it to
        // null.
        if (driver != null) {
            this.source.setDriverClassName(driver);
        }
        if (url != null) {
            this.source.setUrl(url);
        }
        if (username != null) {
            this.source.setUsername(username);
        }
        if (password != null) {
            this.source.setPassword(password);
        }
    }

    public BasicDataSource getSource() {
        return source;
    }

    public SqlConnectorBuilder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return this;
    }

    public SqlConnectorBuilder setPoolPreparedStatements(boolean poolingStatements) {
        source.setPoolPreparedStatements(poolingStatements);
        return this;
    }

    public SqlConnectorBuilder setMaxOpenPreparedStatements(int maxOpenStatements) {
        source.setMaxOpenPreparedStatements(maxOpenStatements);
        return this;
    }

    public SqlConnectorBuilder setInitialSize(int initialSize) {
        source.setInitialSize(initialSize);
        return this;
    }

    public SqlConnectorBuilder setMaxIdle(int maxIdle) {
        source.setMaxIdle(maxIdle);
        return this;
    }

    public SqlConnectorBuilder setMaxTotal(int maxTotal) {
        source.setMaxTotal(maxTotal);
        return this;
    }


    public SqlConnector build() {
        // The implementation receives the builder itself, including the configured source and the
        // blocking flag, not just the data source.
        SqlConnectorImpl sqlConnector = new SqlConnectorImpl(this);


        if (blocking) {
            // Runs only when blocking was requested, before the connector is handed back to the
            // caller.
            sqlConnector.waitForConnection();
        }


        return sqlConnector;
    }

}
