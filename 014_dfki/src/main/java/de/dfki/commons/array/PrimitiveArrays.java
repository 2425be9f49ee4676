/*
 * Converts primitive arrays: an int array to text through Arrays.toString, and a Boolean list to a
 * boolean array in which null elements become false.
 */
package de.dfki.commons.array;

import java.util.Arrays;
import java.util.List;

public class PrimitiveArrays {

	public static String toString(int[] array) {
		return Arrays.toString(array);
	}

	/**
	 * A null element gives false.
	 */
	public static boolean[] fromBooleanList(List<Boolean> list) {
		boolean[] result = new boolean[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Boolean.TRUE.equals(list.get(i));
		}
		return result;
	}
}
