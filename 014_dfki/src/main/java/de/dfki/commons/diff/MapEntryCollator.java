package de.dfki.commons.diff;

import java.util.Map;

/**
 * Entries with unequal keys are DIFFERENT. With equal keys, any value result other than EQUAL is
 * reported as MODIFIED, so the two entries still pair up.
 */
public class MapEntryCollator<K, V> implements Collator<Map.Entry<K, V>> {
	private Collator<V> valueCollator;

	public MapEntryCollator(final Collator<V> valueCollator) {
		this.valueCollator = valueCollator;
	}

	public MapEntryCollator() {
		this(new DefaultCollator<>());
	}

	@Override
	public Result collate(final Map.Entry<K, V> entry1, final Map.Entry<K, V> entry2) {
		final K key1 = entry1.getKey();
		final K key2 = entry2.getKey();
		// not equals means that the entry is different
		if (!key1.equals(key2)) {
			return Result.DIFFERENT;
		}
		// same key: the entry is equal or its value has changed
		final Result valueDiff = this.valueCollator.collate(entry1.getValue(), entry2.getValue());
		if (valueDiff == Result.EQUAL) {
			return Result.EQUAL;
		} else {
			return Result.MODIFIED;
		}
	}

}
