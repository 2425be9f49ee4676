package de.dfki.commons.array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe emptiness checks and small list/array conversions.
 */
public class Easy {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static <T> boolean isEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static <T> boolean isNotEmpty(T[] array) {
		return !isEmpty(array);
	}

	public static boolean isNotEmpty(Collection<?> coll) {
		return !isEmpty(coll);
	}

	/**
	 * Null gives a new empty list, anything else itself.
	 */
	public static <T> List<T> nullToEmpty(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}

	/**
	 * Null gives an empty list, else a list view of the array.
	 */
	@SafeVarargs
	public static <T> List<T> nullToEmpty(T... array) {
		return array == null ? Collections.emptyList() : Arrays.asList(array);
	}

	/**
	 * A modifiable list of the given elements.
	 */
	@SafeVarargs
	public static <T> List<T> list(T... elements) {
		return elements == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(elements));
	}

	/**
	 * Null or no elements give null, else a new ArrayList.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> arrayListOrNull(T... elements) {
		return isEmpty(elements) ? null : new ArrayList<>(Arrays.asList(elements));
	}

	public static String[] array_s(Collection<String> coll) {
		return coll == null ? null : coll.toArray(new String[0]);
	}
}
