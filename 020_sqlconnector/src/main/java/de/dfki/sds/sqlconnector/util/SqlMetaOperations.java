/*
 * MySQL-style helpers that inspect and change a schema through a JDBC connection: existence checks
 * for tables, columns, indexes and triggers, create-if-absent wrappers around them, an index drop,
 * and sampling of a table's columns and rows. Each check runs a parameterised query and reports
 * true as soon as one row comes back. Each create-if-absent method calls its check first and only
 * then runs the supplied statements through execute. Overloads taking a SqlConnector open a
 * connection, delegate to the Connection variant and close it.
 */
package de.dfki.sds.sqlconnector.util;

import de.dfki.commons.sql.SqlUtil;
import de.dfki.sds.sqlconnector.SqlConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * TODO except syntax, this is mysql alike.
 *
 */
public class SqlMetaOperations {

    /**
     * No hurt in calling this statement frequently, only in race case connection fails, since check for
     * existence is omitted here.
     *
     * @param connection
     * @param schema
     * @throws SQLException
     */
    public static void createSchemaIfAbsent(Connection connection, String schema) throws SQLException {
        // Doubling backticks keeps a name inside its quoted identifier, e.g. a`b becomes `a``b`;
        // IF NOT EXISTS makes the statement a no-op for an existing schema.
        String createStmt = "CREATE SCHEMA IF NOT EXISTS `" + schema.replace("`", "``") + "` DEFAULT CHARACTER SET utf8";
        execute(connection, createStmt);
    }

    public static boolean existsTable(Connection connection, String table) throws SQLException {
        // The name is bound as the LIKE pattern rather than spliced into the text; one returned
        // row is enough to report existence.
        String stmt = "SHOW TABLES LIKE ?";
        try (PreparedStatement p = connection.prepareStatement(stmt)) {
            p.setString(1, table);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No hurt in calling frequently, only in race case connection fails, since check for existence is omitted here.
     *
     * @param connection
     * @param table
     * @param statements
     * @throws SQLException
     */
    public static void createTableIfAbsent(Connection connection, String table, String... statements) throws SQLException {
        // Statements run in the given order only when the table is missing; with none given
        // nothing happens, and a failing statement throws before later ones run.
        if (!existsTable(connection, table)) {
            for (String statement : statements) {
                execute(connection, statement);
            }
        }
    }

    public static boolean existsColumn(Connection connection, String table, String column) throws SQLException {
        // A table identifier cannot be a bind parameter, so it is escaped into the text while the
        // column name goes through the placeholder.
        String stmt = "SHOW COLUMNS FROM `" + table.replace("`", "``") + "` LIKE ?";
        try (PreparedStatement p = connection.prepareStatement(stmt)) {
            p.setString(1, column);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void createColumnIfAbsent(Connection connection, String table, String column, String... statements) throws SQLException {
        if (!existsColumn(connection, table, column)) {
            for (String statement : statements) {
                execute(connection, statement);
            }
        }
    }

    public static boolean existsIndex(Connection connection, String table, String index) throws SQLException {
        // Key_name is compared for equality, not as a pattern; an index spanning several columns
        // returns several rows, and the first one suffices.
        String stmt = "SHOW INDEX FROM `" + table.replace("`", "``") + "` WHERE Key_name = ?";
        try (PreparedStatement p = connection.prepareStatement(stmt)) {
            p.setString(1, index);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Creates the given index if it does not exist yet.
     *  
     * @param sqlConnector
     * @param tableName
     * @param indxName
     * @param createStmt create statement of the index
     * @throws Exception
     */
    public static void createIndexIfAbsent(SqlConnector sqlConnector, String tableName, String indxName, String createStmt) throws Exception {
        // The connection is closed by try-with-resources once the check and any creation finish or
        // throw.
        try (Connection conn = sqlConnector.getConnection()) {
            createIndexIfAbsent(conn, tableName, indxName, createStmt);
        }
    }

    /**
     *
     * @param connection
     * @param table
     * @param index
     * @param statements create(!) statements ("CREATE INDEX `newindex` ON `schema`.`test` (`col5` ASC) VISIBLE;")
     * @throws SQLException
     */
    public static void createIndexIfAbsent(Connection connection, String table, String index, String... statements) throws SQLException {
        if (!existsIndex(connection, table, index)) {
            for (String statement : statements) {
                execute(connection, statement);
            }
        }
    }

    public static void dropIndexIfExists(SqlConnector sqlConnector, String tableName, String indxName) throws Exception {
        try (Connection conn = sqlConnector.getConnection()) {
            dropIndexIfExists(conn, tableName, indxName);
        }
    }

    public static void dropIndexIfExists(Connection connection, String table, String indxName) throws SQLException {
        // Both identifiers are escaped; the statement is built before the check but only executed
        // when the index is present, so repeated calls do nothing once it is gone.
        String dropStmt = SqlUtil.fromLines("ALTER TABLE `" + table.replace("`", "``") + "`", "DROP INDEX `" + indxName.replace("`", "``") + "`");

        if (existsIndex(connection, table, indxName)) {
            execute(connection, dropStmt);
        }
    }

    public static void execute(Connection connection, String statement) throws SQLException {
        // Each statement is prepared, executed and closed on its own; any result or update count
        // is ignored.
        try (PreparedStatement p = connection.prepareStatement(statement)) {
            p.execute();
        }
    }

    /**
     *
     * @param sqlConnector
     * @param tableName
     * @param sampleRows
     * @param oracle If true, a <code>FETCH NEXT x ROWS ONLY</code> clause is appended instead of <code>LIMIT</code>.
     * @return
     * @throws Exception
     */
    public static SqlMetaTableInfo getTableInfo(SqlConnector sqlConnector, String tableName, int sampleRows, boolean oracle) throws Exception {
        // At least one row is fetched so column metadata is available, e.g. 0 becomes LIMIT 1; an
        // empty table still yields no columns, because the row callback never runs.
        if (sampleRows <= 0) {
            sampleRows = 1;  // just for column meta info
        }
        String limit = " LIMIT " + sampleRows;
        // Swaps the clause for dialects without LIMIT, e.g. 5 gives " FETCH NEXT 5 ROWS ONLY".
        if (oracle) {
            limit = " FETCH NEXT " + sampleRows + " ROWS ONLY";
        }

        SqlMetaTableInfo tableInfo = new SqlMetaTableInfo(tableName);

        // The first lambda is left empty because the query has no parameters to bind.
        sqlConnector.forEach("SELECT * FROM " + tableName + limit,
                stmt -> {
                },
                rs -> {
                    ResultSetMetaData rsMeta = rs.getMetaData();
                    int nrColumns = rsMeta.getColumnCount();

                    // Add column info
                    if (rs.getRow() <= 1) {
                        // getRow is 1-based, so columns are registered while on the first row and
                        // later rows reuse that list.
                        for (int i = 1; i <= nrColumns; i++) {
                            SqlMetaColumnInfo colInfo = new SqlMetaColumnInfo(i,
                                    rsMeta.getColumnName(i),
                                    rsMeta.getColumnLabel(i),
                                    rsMeta.getColumnTypeName(i),
                                    rsMeta.getColumnClassName(i));
                            tableInfo.columns.add(colInfo);
                        }
                    }

                	// Get objects
                    for (int i = 1; i <= nrColumns; i++) {
                        // Slot i-1 because JDBC columns start at 1; values are appended row by
                        // row, so sample k of every column comes from the same row.
                        SqlMetaColumnInfo colInfo = tableInfo.columns.get(i-1);
                    	Object object = rs.getObject(i);
                        // Nulls are stored as entries too, keeping all sample lists the same
                        // length for the grid printer.
                        if (object == null) {
                            colInfo.sampleValues.add(null);
                        } else {
                            colInfo.sampleValues.add(object);
                        }
                    }
                });

        return tableInfo;
    }

    public static boolean existsTrigger(Connection connection, String triggerName) throws SQLException {
        // DATABASE() limits the search to the connection's current default schema, and the trigger
        // name must match exactly.
        String stmt = "SELECT 1 FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = DATABASE() AND TRIGGER_NAME = ?";
        try (PreparedStatement p = connection.prepareStatement(stmt)) {
            p.setString(1, triggerName);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void createTriggerIfAbsent(Connection connection, String triggerName, String... statements) throws SQLException {
        // Same check-then-create pattern as tables: the statements run only if the trigger is
        // missing.
        if (!existsTrigger(connection, triggerName)) {
            for (String statement : statements) {
                execute(connection, statement);
            }
        }
    }
}
