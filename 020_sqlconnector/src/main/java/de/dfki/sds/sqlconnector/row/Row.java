/*
 * Represents one table row as an ordered list of column entries, built from a JDBC result set,
 * from a name-to-value map or from parallel name and value lists. Every builder ends in
 * Row.of(List), which hands the list to SimpleRow. Lookups by label go through getNrOfColumn,
 * whose 1-based number feeds getEntryAt, and a number of zero or less counts as absent. Changes
 * never edit a row in place: withColumn and map build a fresh list and a new row through the
 * static function factories, which RowStream also applies row by row.
 */
package de.dfki.sds.sqlconnector.row;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.sqlconnector.impl.SimpleRow;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Row {

    /**
     * Fields in an interface are implicitly public static final, so every implementation shares
     * this one logger.
     */
    static Logger logger = LoggerFactory.getLogger(Row.class);

    /**
     * Reads the row under the cursor, so rs must already be positioned on a row; the loop starts
     * at 1 because JDBC column indexes do.
     */
    public static Row from(ResultSet rs) throws SQLException {
        ResultSetMetaData rsMeta = rs.getMetaData();

        List<RowEntry> entries = new ArrayList<>(rsMeta.getColumnCount());
        // The row gets one entry per column; reading a value that fails throws.
        for (int col = 1; col <= rsMeta.getColumnCount(); col++) {

            Object value = null;
            // If getObject throws, the failure is passed to the caller as an SQLException.
            try {
                value = rs.getObject(col);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                logger.trace("ResultSet.getObject failed: {}", ErrorUtil.toStringShortest(e));
                throw new SQLException("ResultSet.getObject failed for column " + col, e);
            }

            // Metadata is read for the same column number as the value, so entry order matches the
            // result set's column order.
            Column column = Column.from(col, rsMeta);
            RowEntry e = new RowEntry(column, value);

            entries.add(e);
        }
        return Row.of(entries);
    }

    ///////////////
    // builder
    ///////////////
    public static Row of(List<RowEntry> entries) {
        return new SimpleRow(entries);
    }

    /**
     * Column order follows the map's iteration order, and each type name is the value's runtime
     * class, or null for a null value.
     */
    public static Row of(Map<String, Object> col2ValMap) {
        List<RowEntry> entries = new ArrayList<>();
        col2ValMap.forEach((k, v) -> {
            Column c = new Column(k, null, v == null ? null : v.getClass().getName());
            entries.add(new RowEntry(c, v));
        });
        return Row.of(entries);
    }

    /**
     * Walks the name list; a shorter value list makes List.get throw, and extra values are
     * dropped. Example: names [a, b] with values [1, null] give entry a typed java.lang.Integer
     * and entry b with a null type name.
     */
    public static Row of(List<String> columns, List<Object> rowValues) {
        List<RowEntry> entries = new ArrayList<>();
        for (int pos = 0; pos < columns.size(); pos++) {
            String colName = columns.get(pos);
            Object val = rowValues.get(pos);
            String clsName = val == null ? null : val.getClass().getName();
            Column c = new Column(colName, null, clsName);
            entries.add(new RowEntry(c, val));
        }
        return Row.of(entries);
    }

    /**
     * computeFn always receives the original input row, not the partly rebuilt one, so every call
     * sees the old values of all columns; setValue keeps each entry's column, so the column layout
     * is unchanged.
     */
    public static <T> Function<Row, Row> applyToRowFn(BiFunction<Row, RowEntry, T> computeFn) {
        return in -> {

            List<RowEntry> inutRow = in.getEntries();
            List<RowEntry> outputRow = new ArrayList<>(inutRow.size());
            for (RowEntry e : inutRow) {
                RowEntry newEntry = e.setValue(computeFn.apply(in, e));
                outputRow.add(newEntry);
            }
            return Row.of(outputRow);
        };
    }

    public static Function<Row, Row> withColumnFn(String columnLabel, RowEntry newEntry) {
        return in -> {
            // Copies the entries so the input row's list is not modified.
            ArrayList<RowEntry> prevVals = new ArrayList<>(in.getEntries());
            int col = in.getNrOfColumn(columnLabel);
            // A found column is replaced at index col - 1 (column 2 goes to index 1); an unknown
            // label appends the entry as the last column.
            if (col > 0) {
                prevVals.set(col - 1, newEntry);
            } else {
                prevVals.add(newEntry);
            }
            return Row.of(prevVals);
        };
    }

    default Row withColumn(String columnLabel, RowEntry newEntry) {
        return Row.withColumnFn(columnLabel, newEntry).apply(this);
    }

    default public int size() {
        return getEntries().size();
    }

    public List<RowEntry> getEntries();

    public Map<Integer, RowEntry> getEntriesByPos();

    public Map<String, RowEntry> getEntriesByName();

    public Map<String, Integer> getEntryPosByName();

    public int getNrOfColumn(String columnLabel);

    ///////////////
    // util
    ///////////////
    // column numbers are 1-based
    default public RowEntry getEntryAt(int colNr) {
        // A number of 0, or one above size(), makes List.get throw.
        return getEntries().get(colNr - 1);
    }

    default public RowEntry getEntryByName(String label) {
        int col = getNrOfColumn(label);
        return col > 0 ? getEntryAt(col) : null;
    }

    default public String getString(String colLabel) {
        return getAs(colLabel, String.class);
    }

    default public Integer getInt(String colLabel) {
        return getAs(colLabel, Integer.class);
    }

    /**
     * An unknown label yields null rather than an exception; a found entry goes through
     * RowEntry.convertTo, which can throw, e.g. NumberFormatException for the text "abc" asked as
     * Integer.
     */
    default public <T> T getAs(String colLabel, Class<T> cls) {
        RowEntry entry = getEntryByName(colLabel);
        if (entry == null) {
            return null;
        }
        return entry.getAs(cls);
    }

    default public <T> Row map(BiFunction<Row, RowEntry, T> computeFn) {
        return Row.applyToRowFn(computeFn).apply(this);
    }

}
