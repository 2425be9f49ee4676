/*
 * Mutable holder for one result column's metadata plus collected sample values, printed as one
 * tab-separated line.
 */
package de.dfki.sds.sqlconnector.util;

import java.util.LinkedList;
import java.util.List;

public class SqlMetaColumnInfo {
	public int index;
	public String name;
	public String label;
	public String typeName;
	public String className;
	
	public List<Object> sampleValues = new LinkedList<Object>();
	
	public SqlMetaColumnInfo(int index, String name, String label, String typeName, String className) {
		this.index = index;
		this.name = name;
		this.label = label;
		this.typeName = typeName;
		this.className = className;
	}
	
	@Override
	public String toString() {
		String s = "";
		s += name;
		// The AS part appears only when the label differs from the name, but the tab is always
		// added so later fields keep their positions.
		s += "\t" + (!name.equals(label) ? "AS " + label : "");
		s += "\t(" + typeName + ")";
		s += "\t" + (!sampleValues.isEmpty() ? sampleValues : "");
		return s;
	}
}
