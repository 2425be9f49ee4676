/*
 * Compares two values with equals, giving EQUAL or DIFFERENT and never MODIFIED; two nulls count
 * as equal.
 */
package de.dfki.commons.diff;

public class DefaultCollator<T> implements Collator<T> {

	@Override
	public Result collate(final T t1, final T t2) {
		if (t1 == null && t2 == null) {
			return Result.EQUAL;
		} else if (t1 == null || t2 == null) {
			return Result.DIFFERENT;
		}
		if (t1.equals(t2)) {
			return Result.EQUAL;
		} else {
			return Result.DIFFERENT;
		}
	}

}
