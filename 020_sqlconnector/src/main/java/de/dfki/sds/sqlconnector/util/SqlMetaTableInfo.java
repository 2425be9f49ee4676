/*
 * Collects column descriptions for one table and renders them either one line per column or as a
 * tab-separated grid of types, labels, a dashed rule and sample rows.
 */
package de.dfki.sds.sqlconnector.util;

import java.util.LinkedList;
import java.util.List;

/**
 * TODO dublicate columns possible with different prefix (e.g. alias.column)...
 *
 */
public class SqlMetaTableInfo {
	public String name;
	public List<SqlMetaColumnInfo> columns = new LinkedList<SqlMetaColumnInfo>();
	
	public SqlMetaTableInfo(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return toStringOneRowPerColumn();
	}
	
	public String toStringOneRowPerColumn() {
		String s = "";
		for (SqlMetaColumnInfo colInfo : columns) {
			s += colInfo.toString() + "\n";
		}
		return s;
	}
	
	public String toStringTableWithSamples() {
		String s = "";
		if (columns.isEmpty()) {
			return s;
		}
		int colIndex = 0;
		for (SqlMetaColumnInfo colInfo : columns) {
			// The post-increment makes the test false only for the first column, so tabs go
			// between cells, never before the first one.
			if (colIndex++ > 0) {
				s += "\t";
			}
			s += "("+colInfo.typeName+")";
		}
		s += "\n";

		colIndex = 0;
		for (SqlMetaColumnInfo colInfo : columns) {
			if (colIndex++ > 0) {
				s += "\t";
			}
			s += colInfo.label;
		}
		s += "\n";

		colIndex = 0;
		for (SqlMetaColumnInfo colInfo : columns) {
			if (colIndex++ > 0) {
				s += "\t";
			}
			s += "-----";
		}
		s += "\n";

		// The row count is taken from the first column, whose sample list grows in step with the
		// others, e.g. three sampled rows give three lines below the rule.
		int nrSamples = columns.get(0).sampleValues.size();
		for (int i = 0; i < nrSamples; i++) {
			colIndex = 0;
			for (SqlMetaColumnInfo colInfo : columns) {
				if (colIndex++ > 0) {
					s += "\t";
				}
				s += colInfo.sampleValues.get(i);
			}
			s += "\n";
		}			
		
		return s;
	}
	
}
