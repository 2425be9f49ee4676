/*
 * Adds writes to DataContainer: put and setData return the container for chaining, putJson stores
 * a nested container parsed from a JSON string, and merge fills in only the keys that are missing.
 */
package de.dfki.sds.servicia.api;

import java.util.Map;

public interface MutableDataContainer extends DataContainer {

	MutableDataContainer put(String key, Object value);

	MutableDataContainer setData(Map<String, Object> data);

	default MutableDataContainer putJson(String key, String jsonObjectAsString) {
		return put(key, jsonObjectAsString == null ? null : DataContainer.createFrom(jsonObjectAsString));
	}

	/**
	 * Copies the other's entries whose keys are absent here.
	 */
	default MutableDataContainer merge(DataContainer fromOther) {
		fromOther.asMap().forEach((k, v) -> {
			if (!asMap().containsKey(k)) {
				put(k, v);
			}
		});
		return this;
	}
}
