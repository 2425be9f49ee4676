/*
 * Declares read access to keyed data and supplies static factories that all return a
 * JsonDataContainer. Default methods build on the abstract getters: boolean reads parse the string
 * value, list reads turn null into an empty list, and pretty JSON reparses asJson. Enum keys reach
 * the string keys through name().
 */
package de.dfki.sds.servicia.api;

import de.dfki.commons.array.Easy;
import de.dfki.sds.servicia.rest.JsonDataContainer;

import java.util.List;
import java.util.Map;

import kong.unirest.json.JSONObject;

/**
 * Read access to a service's input, output, config or result: typed values by key, nested
 * containers and lists, JSON and map forms.
 */
public interface DataContainer {

	/** An empty container, e.g. for a job without result. */
	DataContainer EMPTY = new JsonDataContainer();

	static MutableDataContainer create() {
		return new JsonDataContainer();
	}

	static MutableDataContainer createFrom(String json) {
		return new JsonDataContainer(json);
	}

	static MutableDataContainer createFrom(JSONObject json) {
		return new JsonDataContainer(json);
	}

	/**
	 * A null map gives an empty container; otherwise each entry is put with its string value.
	 */
	static MutableDataContainer createFrom(Map<String, String> map) {
		MutableDataContainer dc = create();
		if (map != null) {
			map.forEach(dc::put);
		}
		return dc;
	}

	static MutableDataContainer withData(String key, Object value) {
		return create().put(key, value);
	}

	/**
	 * Alternating keys and values: withData("a", 1, "b", 2).
	 */
	static MutableDataContainer withData(Object... keysAndValues) {
		MutableDataContainer dc = create();
		// Pairs are read two at a time, so an odd trailing key is dropped: withData("a", 1, "b")
		// holds only a. Keys go through String.valueOf, so a null key is stored as "null".
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			dc.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return dc;
	}

	Integer getInt(String key);

	Integer getInt(Enum<?> key);

	Double getDouble(String key);

	Double getDouble(Enum<?> key);

	String getString(String key);

	String getString(Enum<?> key);

	DataContainer getNested(String key);

	List<String> getStrListOrNull(String key);

	List<Double> getDoubleListOrNull(String key);

	List<Integer> getIntListOrNull(String key);

	List<DataContainer> getNestedListOrNull(String key);

	String asJson();

	Map<String, Object> asMap();

	boolean isEmpty();

	default Boolean getBoolean(String key) {
		String s = getString(key);
		// Boolean.valueOf is true only for "true" in any case; any other present string, "yes"
		// included, reads as false, and a missing key stays null.
		return s == null ? null : Boolean.valueOf(s);
	}

	default Boolean getBoolean(Enum<?> key) {
		return getBoolean(key.name());
	}

	default boolean isBooleanTrue(String key, boolean defaultValue) {
		Boolean b = getBoolean(key);
		// The default applies only to a missing key; a present value other than "true" gives
		// false.
		return b != null ? b : defaultValue;
	}

	default boolean isBooleanTrue(Enum<?> key, boolean defaultValue) {
		return isBooleanTrue(key.name(), defaultValue);
	}

	default List<String> getStrList(String key) {
		return Easy.nullToEmpty(getStrListOrNull(key));
	}

	default List<Double> getDoubleList(String key) {
		return Easy.nullToEmpty(getDoubleListOrNull(key));
	}

	default List<DataContainer> getNestedList(String key) {
		return Easy.nullToEmpty(getNestedListOrNull(key));
	}

	default String asPrettyJson() {
		return new JSONObject(asJson()).toString(4);
	}
}
