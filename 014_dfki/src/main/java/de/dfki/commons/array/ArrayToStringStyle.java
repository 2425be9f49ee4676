package de.dfki.commons.array;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Prints only the content of an array or collection, e.g. "[a, b, c]": no class name, hash code or
 * field names.
 */
public class ArrayToStringStyle extends ToStringStyle {

	private static final long serialVersionUID = 1L;

	public static final ToStringStyle STYLE = new ArrayToStringStyle();

	private ArrayToStringStyle() {
		setUseClassName(false);
		setUseIdentityHashCode(false);
		setUseFieldNames(false);
		setContentStart("");
		setContentEnd("");
		setArrayStart("[");
		setArrayEnd("]");
		setArraySeparator(", ");
	}

	private Object readResolve() {
		return STYLE;
	}
}
