/*
 * Holds a lazy stream of rows together with a column list that describes them, and derives new
 * RowStreams by mapping per-row functions onto the stream. Each derivation computes its schema at
 * once with schemaAfter, which runs the same row function on an all-null dummy row. The real rows
 * are transformed only when the stream is consumed, for example by forEach. A Java stream can be
 * chained or consumed only once, so deriving twice from one RowStream, or deriving after forEach,
 * throws IllegalStateException.
 */
package de.dfki.sds.sqlconnector.row;

import de.dfki.commons.stream.Streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

public class RowStream {

    private Stream<Row> stream;
    private List<Column> columns;

    public RowStream(List<Column> columns, Stream<Row> stream) {
        this.columns = columns;
        this.stream = stream;
    }

    public Stream<Row> getStream() {
        return stream;
    }

    public List<Column> getSchema() {
        return columns;
    }

    /**
     * Replaces the schema with the given row's columns, in that row's order.
     */
    public void updateSchema(Row r) {
        this.columns = Streams.map(r.getEntries(), RowEntry::col);
    }

    ////////////
    // factory
    ////////////
    public static RowStream ofRows(List<Row> entries) {
        if (entries.isEmpty()) {
            return new RowStream(Collections.emptyList(), Stream.of());
        }
        // The schema comes from the first row only; later rows are not checked against it.
        return new RowStream(Streams.map(entries.get(0).getEntries(), RowEntry::col), entries.stream());
    }

    public static RowStream of(List<Map<String, Object>> entries) {
        if (entries.isEmpty()) {
            return new RowStream(Collections.emptyList(), Stream.of());
        }
        // Each map becomes a row in its own iteration order, so rows built from differently
        // ordered maps may not line up with the schema.
        List<Row> rows = Streams.map(entries, Row::of);
        return ofRows(rows);
    }

    public static RowStream of(List<String> columns, List<List<Object>> entries) {
        if (entries.isEmpty()) {
            return new RowStream(Collections.emptyList(), Stream.of());
        }
        List<Row> rows = Streams.map(entries, vals -> Row.of(columns, vals));
        return ofRows(rows);
    }

    ////////////
    // util
    ////////////
    public static Function<Row, Row> dropFn(String colLabel) {
        return in -> {
            ArrayList<RowEntry> prevVals = new ArrayList<>(in.getEntries());
            int col = in.getNrOfColumn(colLabel);
            if (col > 0) {
                prevVals.remove(col - 1);
            }
            return Row.of(prevVals);
        };
    }

    /**
     * The schema after the row function: the columns of the function applied to a row of the
     * schema's columns.
     */
    private List<Column> schemaAfter(Function<Row, Row> rowFn) {
        // Builds a row with one null-valued entry per schema column, so the row function must cope
        // with null values.
        return Streams.map(rowFn.apply(Row.of(Streams.map(getSchema(), c -> new RowEntry(c, null)))).getEntries(), RowEntry::col);
    }

    public RowStream drop(String colLabel) {
        Function<Row, Row> rowFn = dropFn(colLabel);
        return new RowStream(schemaAfter(rowFn), getStream().map(rowFn));
    }

    public static <T> BiFunction<Row, RowEntry, T> updateValueFn(String colLabel, T newValue) {
        // Yields newValue whatever row and entry it is given.
        return (row, entry) -> {
            return newValue;
        };
    }

    public <T> RowStream withColumnFn(String colLabel, T newValue) {
        // Sets the named column to newValue in every row, or appends that column when the label is
        // unknown; updateValueFn returns a BiFunction, so this calls the computing overload of
        // withColumn.
        return withColumn(colLabel, RowStream.updateValueFn(colLabel, newValue));
    }

    public RowStream withColumn(String colLabel, RowEntry newEntry) {
        Function<Row, Row> rowFn = Row.withColumnFn(colLabel, newEntry);
        return new RowStream(schemaAfter(rowFn), getStream().map(rowFn));
    }

    public static <T> Function<Row, RowEntry> applyToEntryFn(String colLabel, BiFunction<Row, RowEntry, T> computeFn) {
        return in -> {
            RowEntry e = in.getEntryByName(colLabel);
            if (e == null) {
                // An unknown label gives a new entry, which Row.withColumnFn adds at the end.
                e = new RowEntry(new Column(colLabel, null, null), null);
            }
            T newVal = computeFn.apply(in, e);
            return e.setValue(newVal);
        };
    }

    public <T> RowStream withColumn(String colLabel, BiFunction<Row, RowEntry, T> computeFn) {
        // Runs lazily for each row when the stream is consumed. The entry keeps its column, so the
        // schema stays as it is, or gains the new column of an unknown label at its end.
        Function<Row, Row> mappingFn = in -> {
            Function<Row, RowEntry> entryModFn = applyToEntryFn(colLabel, computeFn);
            RowEntry newEntry = entryModFn.apply(in);
            return in.withColumn(colLabel, newEntry);
        };
        // An identity function stands in for computeFn when deriving the schema, so the caller's
        // function never runs on the null dummy row; only the resulting column layout is used.
        return new RowStream(schemaAfter(in -> in.withColumn(colLabel, applyToEntryFn(colLabel, (r, e) -> e.value()).apply(in))), getStream().map(mappingFn));
    }

    /**
     * Values change but columns are kept, so the schema passes through unchanged; computeFn runs
     * on every entry of every row.
     */
    public <T> RowStream withRow(BiFunction<Row, RowEntry, T> computeFn) {
        Function<Row, Row> toRowFn = Row.applyToRowFn(computeFn);
        return new RowStream(getSchema(), getStream().map(toRowFn));
    }

    public void forEach(Consumer<Row> c) {
        getStream().forEach(c);
    }

}
