package de.dfki.sds.sqlconnector.row;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A column, consisting of label (alias) and optional column type info. 
 * TODO support parse(Param nested col names)?
 * 
 * @param label column label (alias).
 * Can be handled as key in row maps. Must be unique in {@link Row}.
 * @param typeName column datatype as received from sql source
 * @param className datatype mapping to java
 */
public record Column (String label, String typeName, String className) {
    
    /**
     * One Column per result column, in order. JDBC positions are 1-based, so list index i holds
     * column i+1.
     */
    public static List<Column> from(ResultSetMetaData rsMeta) throws SQLException {
        List<Column> columns = new ArrayList<>();
        int nrOfColumns = rsMeta.getColumnCount();
        for (int col = 1; col <= nrOfColumns; ++col) {
            Column c = Column.from(col, rsMeta);
            columns.add(c);
        }
        return columns;
    }
    
    /**
     * Uses the label (the AS alias), not the underlying column name, so rows are keyed by alias.
     */
    public static Column from(int col, ResultSetMetaData rsMeta) throws SQLException {
        String label = rsMeta.getColumnLabel(col);
        String typeName = rsMeta.getColumnTypeName(col);
        
        return new Column(label, typeName, rsMeta.getColumnClassName(col));
    }
}
