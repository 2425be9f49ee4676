/*
 * Key-value data container stored as one JSON object and used on the REST side for job data. Typed
 * reads take the value under a key, turn it into its string form and parse that with the requested
 * type's constructor, so a missing key gives null rather than an exception. Writes go through
 * adjustPutValue, which turns nested containers into JSON objects, enums into their names and
 * collections into arrays recursively.
 */
package de.dfki.sds.servicia.connectors.rest;

import de.dfki.commons.array.Easy;
import de.dfki.commons.stream.Streams;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableDataContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

public class JsonDataContainer implements MutableDataContainer {

	/**
	 * Never null after construction: each constructor ends by storing a non-null object.
	 */
	private JSONObject keyValueMappings;

	public JSONObject getKeyValueMappings() {
		return keyValueMappings;
	}

	public JsonDataContainer() {
		this.keyValueMappings = new JSONObject();
	}

	public JsonDataContainer(String jsonAsString) {
		// A null or empty string gives an empty container; malformed JSON throws from the
		// JSONObject constructor.
		this(Easy.isEmpty(jsonAsString) ? (JSONObject) null : new JSONObject(jsonAsString));
	}

	public JsonDataContainer(JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		this.keyValueMappings = json;
	}

	@Override
	public String asJson() {
		return keyValueMappings.toString();
	}

	@Override
	public DataContainer getNested(String key) {
		// optJSONObject yields null for a missing or non-object value; any exception from
		// createFrom makes this method return null.
		JSONObject jsonObject = keyValueMappings.optJSONObject(key);
		try {
			return DataContainer.createFrom(jsonObject);
		}
		catch (Exception e) {
			return null;
		}
	}

	// ### getter / primitives ###

	protected <T> T getVal(String val, Function<String, T> ctor) {
		if (val == null) {
			return null;
		}
		return ctor.apply(val);
	}

	protected String getAsString(Object elt) {
		if (elt == null) {
			return null;
		}
		return elt.toString();
	}

	protected <T> T getAs(Object o, Function<String, T> ctor) {
		String s = getAsString(o);
		return getVal(s, ctor);
	}

	/**
	 * Example: a stored 3 becomes "3" and getInt gives 3, while a stored 3.5 becomes "3.5" and
	 * Integer.valueOf throws NumberFormatException to the caller.
	 */
	protected <T> T getOpt(String key, Function<String, T> ctor) {
		Object elt = keyValueMappings.opt(key);
		String s = getAsString(elt);
		return getVal(s, ctor);
	}

	// ---------------------

	@Override
	public Integer getInt(String key) {
		return getOpt(key, Integer::valueOf);
	}

	@Override
	public Integer getInt(Enum<?> key) {
		return getInt(key.name());
	}

	@Override
	public Double getDouble(String key) {
		return getOpt(key, Double::valueOf);
	}

	@Override
	public Double getDouble(Enum<?> key) {
		return getDouble(key.name());
	}

	@Override
	public String getString(String key) {
		// A nested object or array comes back as its JSON text.
		return getOpt(key, String::valueOf);
	}

	@Override
	public String getString(Enum<?> key) {
		return getString(key.name());
	}

	// ### list getter / primitives ###

	protected <E> List<E> getListAs(JSONArray jsonArray, Function<String, E> eltCtor) {
		// A missing or non-array key gives null; otherwise each element goes through the same
		// string round trip as single values.
		if (jsonArray == null) {
			return null;
		}
		List<E> list = new ArrayList<>();
		jsonArray.forEach(elt -> list.add(getAs(elt, eltCtor)));
		return list;
	}

	// ### setter ###

	protected Object adjustPutValue(Object value) {

		if (value == null) {
			return null;
		}

		// The container is copied by reparsing its JSON text, so later changes to it do not reach
		// this object.
		if (value instanceof DataContainer dc) {
			String json = dc.asJson();
			value = new JSONObject(json);
		}

		if (value instanceof Enum<?> e) {
			value = e.name();
		}

		// Elements are adjusted one by one, so containers and enums inside collections are
		// converted too.
		if (value instanceof Collection<?> c) {
			value = makeJsonArray(c);
		}

		return value;
	}

	protected JSONArray makeJsonArray(Collection<?> source) {
		Collection<Object> adjusted = Streams.map(source, this::adjustPutValue);
		return new JSONArray(adjusted);
	}

	// ---------------------

	@Override
	public List<String> getStrListOrNull(String key) {
		return getListAs(keyValueMappings.optJSONArray(key), String::valueOf);
	}

	@Override
	public List<String> getStrList(String key) {
		return Easy.nullToEmpty(getStrListOrNull(key));
	}

	@Override
	public List<Double> getDoubleListOrNull(String key) {
		return getListAs(keyValueMappings.optJSONArray(key), Double::valueOf);
	}

	@Override
	public List<Double> getDoubleList(String key) {
		return Easy.nullToEmpty(getDoubleListOrNull(key));
	}

	@Override
	public List<Integer> getIntListOrNull(String key) {
		return getListAs(keyValueMappings.optJSONArray(key), Integer::valueOf);
	}

	@Override
	public List<DataContainer> getNestedListOrNull(String key) {
		// Each element is turned into text and reparsed, so an object entry becomes its own
		// container copy.
		return getListAs(keyValueMappings.optJSONArray(key), JsonDataContainer::new);
	}

	// ---------------------

	@Override
	public MutableDataContainer put(String key, Object value) {
		// A null value removes the key instead of storing a JSON null.
		if (value == null) {
			keyValueMappings.remove(key);
			return this;
		}

		value = adjustPutValue(value);

		keyValueMappings.put(key, value);
		return this;
	}

	@Override
	public JsonDataContainer setData(Map<String, Object> data) {
		// Merges into the existing data: keys absent from the map stay, and null values remove
		// their keys.
		data.forEach((k, v) -> put(k, v));
		return this;
	}

	// ### ###

	@Override
	public Map<String, Object> asMap() {
		if (keyValueMappings == null) {
			return Collections.emptyMap();
		}
		return keyValueMappings.toMap();
	}

	@Override
	public boolean isEmpty() {
		return keyValueMappings.isEmpty();
	}

	// ### ###

	@Override
	public int hashCode() {
		return Objects.hash(keyValueMappings);
	}

	/**
	 * Equality needs the exact same class and delegates to the wrapped JSONObject.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JsonDataContainer other = (JsonDataContainer) obj;
		return Objects.equals(keyValueMappings, other.keyValueMappings);
	}

	@Override
	public String toString() {
		return String.format("JsonDataContainer [%s]", keyValueMappings);
	}

}
