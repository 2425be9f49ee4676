/*
 * Tests the streaming row API over SQLite: inserting single rows and row streams, replacing by
 * key, fetching rows with their schema, and reshaping streams before writing them to another
 * table. Each row pairs its values with a Column whose label is the column name. A RowStream
 * carries a schema plus a stream of rows, and drop, withColumn and withColumnFn return transformed
 * streams. The last test works on rows in memory only, with no database.
 */
package de.dfki.sds.sqlconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dfki.sds.sqlconnector.builder.SqlConnectorBuilder;
import de.dfki.sds.sqlconnector.row.Column;
import de.dfki.sds.sqlconnector.row.Row;
import de.dfki.sds.sqlconnector.row.RowEntry;
import de.dfki.sds.sqlconnector.row.RowStream;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamingRowsTest {

    @TempDir
    File dir;

    @Test
    void insertFetchAndReplaceRows() throws Exception {
        // Each test uses its own temp dir, so s.db is fresh.
        SqlConnector sql = SqlConnectorBuilder.createNewSqliteFileConnector(new File(dir, "s.db").getPath()).build();
        sql.execute("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, data BLOB)");
        StreamingSqlConnector streaming = sql.streaming();

        Map<String, Object> one = new LinkedHashMap<>();
        one.put("id", 1);
        one.put("name", "one");
        one.put("data", new byte[] {1, 2});
        // The LinkedHashMap keeps the entries in the order id, name, data.
        streaming.executeInsertInto("item", Row.of(one));
        // Rows need not fill every column, so data stays null for ids 2 and 3.
        streaming.executeInsertAllInto("item", RowStream.of(List.of("id", "name"),
            List.of(Arrays.asList(2, "two"), Arrays.asList(3, "three"))));
        // Replacing by primary key 2 overwrites that row's name and data and leaves rows 1 and 3
        // alone.
        streaming.executeReplaceAllInto("item", RowStream.of(List.of("id", "name", "data"), List.of(Arrays.asList(2, "TWO", new byte[] {3}))));
        // a BLOB value is one parameter
        assertEquals(List.of("0102", "03"), sql.fetchResults("SELECT hex(data) FROM item WHERE data IS NOT NULL ORDER BY id",
            SqlConnector.NO_SETUP, rs -> rs.getString(1)));

        // The setup lambda binds 2 to the placeholder, so ids 2 and 3 come back.
        RowStream rows = streaming.fetchRows("SELECT id, name FROM item WHERE id >= ? ORDER BY id", stmt -> stmt.setInt(1, 2));
        assertEquals(List.of("id", "name"), rows.getSchema().stream().map(Column::label).toList());
        List<String> names = rows.getStream().map(r -> r.getString("name")).toList();
        assertEquals(List.of("TWO", "three"), names);
        // Inserting an empty fetch changes nothing, so the count stays 3.
        streaming.executeInsertAllInto("item", streaming.fetchRows("SELECT * FROM item WHERE id > 99"));
        assertEquals(3, streaming.fetchRows("SELECT * FROM item").getStream().count());
    }

    @Test
    void dropAndChangeThenInsertAllIntoAnotherTable() throws Exception {
        SqlConnector sql = SqlConnectorBuilder.createNewSqliteFileConnector(new File(dir, "s.db").getPath()).build();
        sql.execute("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, note TEXT)");
        sql.execute("CREATE TABLE copy (name TEXT, tag TEXT)");
        StreamingSqlConnector streaming = sql.streaming();
        streaming.executeInsertAllInto("item", RowStream.of(List.of("id", "name", "note"), List.of(Arrays.asList(1, "one", "n"))));

        // From item's id, name and note, id and note are dropped, tag is added with the value t,
        // and name is set to the constant ONE; the remaining name and tag match copy's columns.
        streaming.executeInsertAllInto("copy", streaming.fetchRows("SELECT * FROM item").drop("id").drop("note")
            .withColumn("tag", new RowEntry(new Column("tag", null, null), "t")).withColumnFn("name", "ONE"));
        assertEquals(List.of("ONE t"), sql.fetchResults("SELECT name || ' ' || tag FROM copy", SqlConnector.NO_SETUP, rs -> rs.getString(1)));
    }

    @Test
    void booleanWrittenToSqliteReadsBackAsBoolean() throws Exception {
        SqlConnector sql = SqlConnectorBuilder.createNewSqliteFileConnector(new File(dir, "s.db").getPath()).build();
        sql.execute("CREATE TABLE task (name TEXT, done BOOLEAN)");
        sql.streaming().executeInsertAllInto("task", RowStream.of(List.of("name", "done"),
            List.of(Arrays.asList("a", true), Arrays.asList("b", false))));
        // SQLite has no boolean storage class, yet getAs with Boolean.class reads back true and
        // false as they were written.
        assertEquals(List.of(true, false), sql.streaming().fetchRows("SELECT done FROM task ORDER BY name")
            .getStream().map(r -> r.getAs("done", Boolean.class)).toList());
    }

    @Test
    void columnFunctionsAndUnknownColumns() {
        Row row = Row.of(List.of("a", "b"), List.of(1, "x"));
        // Column numbers count from 1, so b, the second column, is 2.
        assertEquals(2, row.getNrOfColumn("b"));
        // Unknown names give null instead of throwing.
        assertNull(row.getEntryByName("nope"));
        assertNull(row.getString("nope"));

        RowEntry c = new RowEntry(new Column("c", null, null), 3);
        Row appended = row.withColumn("c", c);
        assertEquals(List.of("a", "b", "c"), appended.getEntries().stream().map(e -> e.col().label()).toList());
        // withColumn with an existing name replaces that entry in place rather than appending a
        // new one.
        Row replaced = appended.withColumn("a", new RowEntry(new Column("a", null, null), 9));
        assertEquals(9, replaced.getInt("a"));

        // Dropping an absent column is ignored. The function form computes c from its current
        // entry, 3 times 10 giving 30, and withColumnFn adds d with the constant 7.
        RowStream computed = RowStream.ofRows(List.of(replaced)).drop("b").drop("nope")
            .withColumn("c", (r, e) -> (Integer) e.value() * 10).withColumnFn("d", 7);
        assertEquals(List.of("a", "c", "d"), computed.getSchema().stream().map(Column::label).toList());
        List<Row> out = computed.getStream().toList();
        // The values after these steps are a 9 from the replacement, c 30 and d 7.
        assertEquals(List.of(9, 30, 7), out.get(0).getEntries().stream().map(RowEntry::value).toList());
    }
}
