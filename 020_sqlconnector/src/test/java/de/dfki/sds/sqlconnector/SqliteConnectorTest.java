package de.dfki.sds.sqlconnector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.sqlconnector.builder.SqlConnectorBuilder;
import de.dfki.sds.sqlconnector.builder.SqlitePragma;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteConnectorTest {

    @TempDir
    File dir;

    /**
     * Each test gets a fresh file in its own temp dir, so this CREATE TABLE never meets an
     * existing table.
     */
    private SqlConnector connector() throws Exception {
        SqlConnector sql = SqlConnectorBuilder
            .createNewSqliteFileConnector(new File(dir, "t.db").getPath(), SqlitePragma.STD_PERFORMANCE)
            .setBlocking(true).build();
        sql.execute("CREATE TABLE person (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER)");
        return sql;
    }

    @Test
    void queriesUpdatesAndBatches() throws Exception {
        SqlConnector sql = connector();
        sql.execute(SqlitePragma.JournalMode.WAL);
        assertEquals("wal", sql.fetchFirstResult("PRAGMA journal_mode", SqlConnector.NO_SETUP, rs -> rs.getString(1)));

        // The trailing true asks for the generated key instead of the row count; the first
        // AUTOINCREMENT id is 1.
        int key = sql.executeUpdate("INSERT INTO person (name, age) VALUES (?, ?)",
            stmt -> { stmt.setString(1, "ada"); stmt.setInt(2, 36); }, true);
        assertEquals(1, key);
        // Without the flag, the affected row count is returned.
        assertEquals(1, sql.executeUpdate("INSERT INTO person (name, age) VALUES ('bob', 40)"));
        // Runs the statement once per element of the iterator, each setting a name and age 20; the
        // result holds one count per entry.
        int[] counts = sql.executeBatch("INSERT INTO person (name, age) VALUES (?, ?)", List.of("cy", "di").iterator(),
            (stmt, name) -> { stmt.setString(1, name); stmt.setInt(2, 20); });
        assertArrayEquals(new int[] {1, 1}, counts);

        assertEquals("bob", sql.fetchFirstResult("SELECT name FROM person WHERE age = ?", stmt -> stmt.setInt(1, 40), rs -> rs.getString(1)));
        // No matching row gives null rather than an exception.
        assertNull(sql.fetchFirstResult("SELECT name FROM person WHERE age > 99", SqlConnector.NO_SETUP, rs -> rs.getString(1)));
        assertEquals(List.of("cy", "di"), sql.fetchResults("SELECT name FROM person WHERE age = ? ORDER BY name",
            stmt -> stmt.setInt(1, 20), rs -> rs.getString(1)));
        // The row callback fills the map that fillResults returns.
        Map<String, Integer> ages = sql.fillResults("SELECT name, age FROM person", SqlConnector.NO_SETUP,
            (rs, map) -> map.put(rs.getString(1), rs.getInt(2)));
        assertEquals(Map.of("ada", 36, "bob", 40, "cy", 20, "di", 20), ages);
        List<Integer> ids = new ArrayList<>();
        sql.forEach("SELECT id FROM person ORDER BY id", SqlConnector.NO_SETUP, rs -> ids.add(rs.getInt(1)));
        // Ids 1 to 4 follow insertion order: ada, bob, cy, di.
        assertEquals(List.of(1, 2, 3, 4), ids);
        assertTrue(sql.checkExists("SELECT 1 FROM person WHERE name = ?", stmt -> stmt.setString(1, "ada")));
        assertFalse(sql.checkExists("SELECT 1 FROM person WHERE name = ?", stmt -> stmt.setString(1, "eve")));

        // one connection shared by several calls: a temporary table lives only in its connection
        try (Connection conn = sql.getConnection()) {
            // withConnection reuses conn for every call, so a temp table made by one call is seen
            // by the next.
            SqlConnector shared = sql.withConnection(conn);
            shared.execute("CREATE TEMP TABLE scratch (x INTEGER)");
            shared.executeUpdate("INSERT INTO scratch VALUES (7)");
            assertEquals(Integer.valueOf(7), shared.fetchFirstResult("SELECT x FROM scratch", SqlConnector.NO_SETUP, rs -> rs.getInt(1)));
            // A second CREATE of the same temp table fails, and the thrown exception wraps the
            // SQLException as its cause.
            assertInstanceOf(SQLException.class, assertThrows(Exception.class, () -> shared.execute("CREATE TEMP TABLE scratch (x)")).getCause());
            // The connector leaves a connection it was given open; the try-with-resources block
            // closes it.
            assertFalse(conn.isClosed());
        }
    }

    @Test
    void failingStatementIsWrappedWithItsSql() throws Exception {
        SqlConnector sql = connector();
        Exception e = assertThrows(Exception.class, () -> sql.execute("CREATE TABLE person (id INTEGER)"));
        assertTrue(e.getMessage().contains("CREATE TABLE person"));
        // The message holds the statement text and the cause holds the driver's text.
        assertTrue(e.getCause().getMessage().contains("already exists"));
        // An empty iterator runs nothing and gives an empty count array.
        assertTrue(sql.executeBatch("INSERT INTO person (name) VALUES (?)", List.<String>of().iterator(),
            (stmt, n) -> stmt.setString(1, n)).length == 0);
        // a batch whose second entry fails leaves no row behind
        assertThrows(Exception.class, () -> sql.executeBatch("INSERT INTO person (id, name) VALUES (?, 'x')", List.of(7, 7).iterator(),
            (stmt, id) -> stmt.setInt(1, id)));
        // The table stays empty: the first insert of id 7 did not survive the failure of the
        // duplicate.
        assertEquals(List.of(), sql.fetchResults("SELECT id FROM person", SqlConnector.NO_SETUP, rs -> rs.getInt(1)));
    }
}
