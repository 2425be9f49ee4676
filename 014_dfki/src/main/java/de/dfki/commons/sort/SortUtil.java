/*
 * Returns new ArrayList copies sorted by natural order, ascending or reversed, and only reads the
 * input collection.
 */
package de.dfki.commons.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Sorted copies of collections; the input stays as it is.
 */
public class SortUtil {

	public static <T extends Comparable<? super T>> List<T> ascending(Collection<T> coll) {
		List<T> list = new ArrayList<>(coll);
		Collections.sort(list);
		return list;
	}

	public static <T extends Comparable<? super T>> List<T> descending(Collection<T> coll) {
		List<T> list = new ArrayList<>(coll);
		// List.sort is stable, so elements that compare equal keep their encounter order.
		list.sort(Collections.reverseOrder());
		return list;
	}
}
