package de.dfki.commons.diff;

/**
 * Compares two elements that stand at the same place (same key) of two versions.
 */
public interface Collator<T> {

	enum Result {
		EQUAL, MODIFIED, DIFFERENT
	}

	Result collate(T t1, T t2);
}
