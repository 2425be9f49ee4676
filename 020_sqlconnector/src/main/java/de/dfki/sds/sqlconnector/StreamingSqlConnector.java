/*
 * Adds row-based reading and writing on top of the SqlConnector that getSqlConnector returns.
 * Reads map each result row with Row::from through fetchResults and wrap the finished list in a
 * RowStream. Writes take a statement template whose $ROW_COLUMNS and $ROW_VALUES markers are
 * replaced by the column names and a placeholder tuple. The row values are then bound in entry
 * order by setRowValues. The insert and replace helpers first put the table name in for $TABLE and
 * then take the single-row path or the batch path.
 */
package de.dfki.sds.sqlconnector;

import de.dfki.commons.stream.Streams;
import de.dfki.sds.sqlconnector.row.Row;
import de.dfki.sds.sqlconnector.row.RowEntry;
import de.dfki.sds.sqlconnector.row.RowFormatting;
import de.dfki.sds.sqlconnector.row.RowStream;
import de.dfki.commons.throwing.ThrowingConsumer;
import de.dfki.commons.throwing.ThrowingFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface StreamingSqlConnector {

    public abstract SqlConnector getSqlConnector();


// SELECT

    // fetches the whole result set into memory
    public default RowStream fetchRows(String statement) throws Exception {
        List<Row> rows = getSqlConnector().fetchResults(statement, SqlConnector.NO_SETUP, Row::from);

        return RowStream.ofRows(rows);
    }

    // fetches the whole result set into memory
    public default RowStream fetchRows(String statement, ThrowingConsumer<PreparedStatement> setup) throws Exception {
        List<Row> rows = getSqlConnector().fetchResults(statement, setup, Row::from);

        return RowStream.ofRows(rows);
    }

    public default <T> Stream<T> streamResults(String statement, ThrowingConsumer<PreparedStatement> setup,
        ThrowingFunction<ResultSet, T> transformer) throws Exception {
        // fetchResults returns a finished list, so the whole result is in memory before the stream
        // starts.
        return getSqlConnector().fetchResults(statement, setup, transformer).stream();
    }

    public default RowStream streamBigResults(String statement, ThrowingConsumer<PreparedStatement> setup) throws Exception {
        throw new UnsupportedOperationException();
    }


// INSERT

    public default void executeUpdate(String statement, Row row) throws Exception {
        String colList = RowFormatting.commaSeparatedColumnNames(row);
        String valueQmarks = RowFormatting.commaSeparatedQuestionmarkTuple(row);
        // Values follow the order of row.getEntries(). The binding relies on the column list and
        // placeholders being built from the row in that same order.
        List<Object> rowValues = Streams.map(row.getEntries(), RowEntry::value);

        // String.replace swaps every occurrence of each marker, so a template may use a marker
        // more than once.
        statement = statement.replace("$ROW_COLUMNS", colList)
            .replace("$ROW_VALUES", valueQmarks);

        getSqlConnector().executeUpdate(
            statement,
            stmt -> setRowValues(stmt, rowValues));
    }

    public default void executeUpdate(String statement, RowStream rowStream) throws Exception {
        // Each row is expanded and executed on its own, so rows in one stream may have different
        // columns. The batch path below cannot handle that.
        Iterator<Row> i = rowStream.getStream().iterator();
        while (i.hasNext()) {
            executeUpdate(statement, i.next());
        }
    }

    public default void executeUpdateBatch(String statement, RowStream rowStream) throws Exception {
        // A stream without rows has no schema and nothing to write.
        if (rowStream.getSchema().isEmpty()) {
            return;
        }
        // Columns and placeholders come once from the stream's schema, not from each row. Every
        // row must therefore supply values in the schema's order and count.
        String colList = RowFormatting.commaSeparatedColumnNames(rowStream.getSchema());
        String valueQmarks = RowFormatting.commaSeparatedQuestionmarkTuple(rowStream.getSchema());

        statement = statement.replace("$ROW_COLUMNS", colList)
            .replace("$ROW_VALUES", valueQmarks);

        getSqlConnector().executeBatch(
            statement,
            rowStream.getStream().iterator(),
            (stmt, row) -> {
                // executeBatch calls this once per row it takes from the iterator, after the
                // statement is prepared from the expanded text.
                List<Object> rowValues = Streams.map(row.getEntries(), RowEntry::value);
                setRowValues(stmt, rowValues);
            });
    }

    // One value per column, bound as it is: a BLOB's byte[] is one value, not a tuple to flatten.
    private static void setRowValues(PreparedStatement stmt, List<Object> rowValues) throws SQLException {
        for (int i = 0; i < rowValues.size(); i++) {
            // JDBC parameter indices start at 1, so list element 0 binds to the first placeholder.
            stmt.setObject(i + 1, rowValues.get(i));
        }
    }

    public default void executeInsertInto(String tableName, Row row) throws Exception {
        // The table name is pasted into the SQL text, not bound as a parameter, because
        // identifiers cannot be placeholders.
        String stmt = "INSERT INTO $TABLE ($ROW_COLUMNS) VALUES $ROW_VALUES".replace("$TABLE", tableName);

        executeUpdate(stmt, row);
    }

    public default void executeInsertAllInto(String tableName, RowStream rowStream) throws Exception {
        String stmt = "INSERT INTO $TABLE ($ROW_COLUMNS) VALUES $ROW_VALUES".replace("$TABLE", tableName);

        // The batch path sends no SQL at all when the stream's schema is empty.
        executeUpdateBatch(stmt, rowStream);
    }

    public default void executeReplaceAllInto(String tableName, RowStream rowStream) throws Exception {
        String stmt = "REPLACE INTO $TABLE ($ROW_COLUMNS) VALUES $ROW_VALUES".replace("$TABLE", tableName);

        executeUpdateBatch(stmt, rowStream);
    }


    public default <R> List<R> fetchResults(String statement, Row row, ThrowingFunction<ResultSet, R> transformer) throws Exception {
        throw new UnsupportedOperationException();
    }

}
