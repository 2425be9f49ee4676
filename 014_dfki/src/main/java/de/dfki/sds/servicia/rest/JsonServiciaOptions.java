/*
 * Holds the options of a service call as one JSON document, plus a separate map of in-process
 * values that asJson never emits. The document's top-level fields are service, version, input,
 * output and config. Getters read fields without creating them. By contrast, input(), output() and
 * config() store an empty nested object on demand via getOrCreate and hand that stored object to a
 * JsonDataContainer. Setters for input, output and config parse the container's JSON into a new
 * object that replaces the field. Mutators return this so calls can be chained, and edit() yields
 * an independent copy.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.commons.array.Easy;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableDataContainer;
import de.dfki.sds.servicia.api.MutableServiciaOptions;

import java.util.HashMap;
import java.util.Map;

import kong.unirest.json.JSONObject;

/**
 * @see MutableServiciaOptions
 */
public class JsonServiciaOptions implements MutableServiciaOptions {

	/**
	 * The serialized state; never null after construction, since every constructor supplies an
	 * empty object when given none.
	 */
	private JSONObject jsonServiceOptions;

	/**
	 * In-process values (e.g. the creating service); never part of the JSON.
	 */
	private Map<String, Object> customOptions;

	public JsonServiciaOptions() {
		this.jsonServiceOptions = new JSONObject();
		this.customOptions = new HashMap<>();
	}

	/**
	 * Copies the given map into a new HashMap after the delegated constructor has set an empty
	 * one, so later putCustom calls leave the caller's map alone; a null map makes the HashMap
	 * copy constructor throw.
	 */
	public JsonServiciaOptions(final String jsonAsString, final Map<String, Object> customOptions) {
		this(jsonAsString);
		this.customOptions = new HashMap<>(customOptions);
	}

	public JsonServiciaOptions(final JSONObject json, final Map<String, Object> customOptions) {
		this(json);
		this.customOptions = new HashMap<>(customOptions);
	}

	public JsonServiciaOptions(final String jsonAsString) {
		// A string that Easy.isEmpty reports empty becomes null, which the JSONObject constructor
		// turns into an empty document; malformed text makes the JSONObject parse throw.
		this(Easy.isEmpty(jsonAsString) ? (JSONObject) null : new JSONObject(jsonAsString));
	}

	public JsonServiciaOptions(final JSONObject json) {
		JSONObject jsonToUse = json;

		if (jsonToUse == null) {
			jsonToUse = new JSONObject();
		}

		this.jsonServiceOptions = jsonToUse;
		this.customOptions = new HashMap<>();
	}

	/**
	 * Returns the live map, so changes made through it show up in this instance.
	 */
	public Map<String, Object> getCustomOptions() {
		return customOptions;
	}

	@Override
	public MutableServiciaOptions putCustom(final String key, final Object value) {
		customOptions.put(key, value);
		return this;
	}

	/**
	 * A copy of the JSON document and of the custom options.
	 */
	@Override
	public MutableServiciaOptions edit() {
		// The JSON is copied by serializing to text and parsing it again, so no nested object is
		// shared; the custom map is copied shallowly, so its values are the same objects.
		return new JsonServiciaOptions(asJson(), customOptions);
	}

	/**
	 * When the field is absent or not a JSON object (for example a string under input), a new
	 * empty object is stored there and returned.
	 */
	protected JSONObject getOrCreate(final String key) {
		JSONObject jsonObject = jsonServiceOptions.optJSONObject(key);

		if (jsonObject == null) {
			jsonObject = new JSONObject();
			jsonServiceOptions.put(key, jsonObject);
		}

		return jsonObject;
	}

	@Override
	public String getService() {
		// Returns null when no service field is present.
		return jsonServiceOptions.optString(Key.SERIVCE, null);
	}

	@Override
	public MutableServiciaOptions setService(final String serviceName) {
		jsonServiceOptions.put(Key.SERIVCE, serviceName);
		return this;
	}

	@Override
	public String getVersion() {
		return jsonServiceOptions.optString(Key.VERSION, null);
	}

	@Override
	public MutableServiciaOptions setVersion(final String v) {
		// The literal "none" clears the field instead of storing it, so getVersion then returns
		// null.
		if ("none".equals(v)) {
			jsonServiceOptions.remove(Key.VERSION);
		} else {
			jsonServiceOptions.put(Key.VERSION, v);
		}

		return this;
	}

	@Override
	public DataContainer getInput() {
		// An absent or non-object input field yields a container built from a null string rather
		// than a null result.
		final JSONObject jsonObject = jsonServiceOptions.optJSONObject(Key.INPUT);
		final String json = (jsonObject == null) ? null : jsonObject.toString();
		return new JsonDataContainer(json);
	}

	@Override
	public MutableDataContainer input() {
		// Unlike getInput, this adds an empty input object to the document when none exists.
		return new JsonDataContainer(getOrCreate(Key.INPUT));
	}

	@Override
	public MutableServiciaOptions setInput(final DataContainer c) {
		final String jsonAsString = c.asJson();
		// The text is parsed anew, so the stored object is detached from c; JSON text that is not
		// an object makes the parse throw.
		final JSONObject json = new JSONObject(jsonAsString);
		jsonServiceOptions.put(Key.INPUT, json);
		return this;
	}

	@Override
	public DataContainer getOutput() {
		// Same lookup as getInput, applied to the output field.
		final JSONObject jsonObject = jsonServiceOptions.optJSONObject(Key.OUTPUT);
		final String json = (jsonObject == null) ? null : jsonObject.toString();
		return new JsonDataContainer(json);
	}

	@Override
	public MutableDataContainer output() {
		return new JsonDataContainer(getOrCreate(Key.OUTPUT));
	}

	@Override
	public MutableServiciaOptions setOutput(final DataContainer c) {
		final String jsonAsString = c.asJson();
		final JSONObject json = new JSONObject(jsonAsString);
		jsonServiceOptions.put(Key.OUTPUT, json);
		return this;
	}

	@Override
	public DataContainer getConfig() {
		final JSONObject jsonObject = jsonServiceOptions.optJSONObject(Key.CONFIG);
		final String json = (jsonObject == null) ? null : jsonObject.toString();
		return new JsonDataContainer(json);
	}

	@Override
	public MutableDataContainer config() {
		return new JsonDataContainer(getOrCreate(Key.CONFIG));
	}

	@Override
	public MutableServiciaOptions setConfig(final DataContainer c) {
		final String jsonAsString = c.asJson();
		final JSONObject json = new JSONObject(jsonAsString);
		jsonServiceOptions.put(Key.CONFIG, json);
		return this;
	}

	// ------------
	// ServiciaOptions
	// ------------

	@Override
	public String asJson() {
		return jsonServiceOptions.toString();
	}

	@Override
	public String asPrettyJson() {
		// Indents each nested level by four spaces.
		return jsonServiceOptions.toString(4);
	}

	// ------------
	// Object
	// ------------

	@Override
	public String toString() {
		return String.format("JsonServiciaOptions [%s]", jsonServiceOptions);
	}

	// ------------
	// static
	// ------------

	private static interface Key {
		/**
		 * Top-level field names of the JSON document.
		 */
		String SERIVCE = "service";
		String VERSION = "version";
		String INPUT = "input";
		String OUTPUT = "output";
		String CONFIG = "config";
	}

}
