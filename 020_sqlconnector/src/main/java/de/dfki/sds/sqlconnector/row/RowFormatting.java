/*
 * Builds comma-joined column label lists and question-mark placeholder tuples for SQL text, from
 * either a Row or a list of columns.
 */
package de.dfki.sds.sqlconnector.row;

import de.dfki.commons.sql.SqlUtil;

import java.util.List;
import java.util.stream.Collectors;

public class RowFormatting {
   
    public static String commaSeparatedColumnNames(Row r) {
        // Labels are joined in entry order without spaces or quoting, e.g. id and name give
        // "id,name"; a row with no entries gives an empty string.
        return r.getEntries().stream().map(e -> e.col().label()).collect(Collectors.joining(","));
    }
    public static String commaSeparatedColumnNames(List<Column> cols) {
        return cols.stream().map(Column::label).collect(Collectors.joining(","));
    }
    public static String commaSeparatedQuestionmarkTuple(Row r) {
        return SqlUtil.getCommaSeparatedInsertTupleQuestionMarks(1, r.size());
    }
    public static String commaSeparatedQuestionmarkTuple(List<Column> cols) {
        return SqlUtil.getCommaSeparatedInsertTupleQuestionMarks(1, cols.size());
    }

}
