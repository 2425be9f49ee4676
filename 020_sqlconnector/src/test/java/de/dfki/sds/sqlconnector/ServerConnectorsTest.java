/*
 * Runs the schema helpers against a live MariaDB and one query against PostgreSQL, at URLs that
 * system properties can override. The MariaDB test creates a table, column, index and trigger
 * through the if-absent helpers. It repeats calls or checks before and after to show each step is
 * idempotent, then inserts rows and reads sampled column info. It drops the table at the start and
 * at the end, so a table left by an earlier run does not block the next.
 */
package de.dfki.sds.sqlconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.sqlconnector.builder.SqlConnectorBuilder;
import de.dfki.sds.sqlconnector.row.RowStream;
import de.dfki.sds.sqlconnector.util.SqlMetaOperations;
import de.dfki.sds.sqlconnector.util.SqlMetaTableInfo;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB (root, empty password, database test) and PostgreSQL (trust) servers on this
 * machine; -Dtest.mariadb.url and -Dtest.postgres.url point elsewhere.
 */
class ServerConnectorsTest {

    /**
     * The system property wins; otherwise the local default is used.
     */
    private static final String MARIADB = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test");
    private static final String POSTGRES = System.getProperty("test.postgres.url", "jdbc:postgresql://127.0.0.1:5432/postgres");

    @Test
    void mariaDbSchemaHelpers() throws Exception {
        SqlConnector sql = SqlConnectorBuilder.createNewMariaDBConnector(MARIADB, "root", "").build();
        try (Connection conn = sql.getConnection()) {
            // Clears a table left by an earlier interrupted run, so the existsTable check below
            // starts false.
            SqlMetaOperations.execute(conn, "DROP TABLE IF EXISTS sqlc_item");
            SqlMetaOperations.createSchemaIfAbsent(conn, "sqlc_schema");
            assertTrue(sql.checkExists("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?",
                stmt -> stmt.setString(1, "sqlc_schema")));
            // The schema is only needed for the check above and is dropped right away.
            SqlMetaOperations.execute(conn, "DROP SCHEMA sqlc_schema");

            assertFalse(SqlMetaOperations.existsTable(conn, "sqlc_item"));
            SqlMetaOperations.createTableIfAbsent(conn, "sqlc_item", "CREATE TABLE sqlc_item (id INT PRIMARY KEY, name VARCHAR(20))");
            // This statement is not valid SQL; the test expects it to be skipped because the table
            // already exists.
            SqlMetaOperations.createTableIfAbsent(conn, "sqlc_item", "CREATE TABLE sqlc_item (broken)");
            assertTrue(SqlMetaOperations.existsTable(conn, "sqlc_item"));

            SqlMetaOperations.createColumnIfAbsent(conn, "sqlc_item", "price", "ALTER TABLE sqlc_item ADD COLUMN price INT");
            // A repeated call while the column exists must not fail.
            SqlMetaOperations.createColumnIfAbsent(conn, "sqlc_item", "price", "ALTER TABLE sqlc_item ADD COLUMN price INT");
            assertTrue(SqlMetaOperations.existsColumn(conn, "sqlc_item", "price"));

            // an index name that needs quoting (a space) is dropped as its check finds it
            SqlMetaOperations.createIndexIfAbsent(sql, "sqlc_item", "sqlc name", "CREATE INDEX `sqlc name` ON sqlc_item (name)");
            assertTrue(SqlMetaOperations.existsIndex(conn, "sqlc_item", "sqlc name"));
            SqlMetaOperations.dropIndexIfExists(sql, "sqlc_item", "sqlc name");
            assertFalse(SqlMetaOperations.existsIndex(conn, "sqlc_item", "sqlc name"));

            // a trigger is looked up by its own name, not as a table
            assertFalse(SqlMetaOperations.existsTrigger(conn, "sqlc_item"));
            // The trigger sets price to 5 on every insert, which the sample check below relies on.
            SqlMetaOperations.createTriggerIfAbsent(conn, "sqlc_price",
                "CREATE TRIGGER sqlc_price BEFORE INSERT ON sqlc_item FOR EACH ROW SET NEW.price = 5");
            assertTrue(SqlMetaOperations.existsTrigger(conn, "sqlc_price"));

            sql.streaming().executeInsertAllInto("sqlc_item", RowStream.of(
                List.of("id", "name"), List.of(Arrays.asList(1, "a"), Arrays.asList(2, null))));
            // Samples up to 5 values per column; the two inserted rows give two samples each.
            SqlMetaTableInfo info = SqlMetaOperations.getTableInfo(sql, "sqlc_item", 5, false);
            assertEquals(3, info.columns.size());
            assertEquals("price", info.columns.get(2).name);
            // Both rows got price 5 from the trigger, although the insert named only id and name.
            assertEquals(Arrays.asList(5, 5), info.columns.get(2).sampleValues);
            // A null name is kept as a sample value.
            assertEquals(Arrays.asList("a", null), info.columns.get(1).sampleValues);

            SqlMetaOperations.execute(conn, "DROP TABLE sqlc_item");
        }
    }

    @Test
    void postgresQuery() throws Exception {
        SqlConnector sql = SqlConnectorBuilder.createNewPostgresConnector(POSTGRES, "postgres", null).build();
        // NO_SETUP binds no parameters.
        assertEquals("postgres", sql.fetchFirstResult("SELECT current_user || ''", SqlConnector.NO_SETUP, rs -> rs.getString(1)));
        // The ::int cast gives the parameter a type; 21 * 2 gives 42.
        assertEquals(Integer.valueOf(42), sql.fetchFirstResult("SELECT ?::int * 2", stmt -> stmt.setInt(1, 21), rs -> rs.getInt(1)));
    }
}
