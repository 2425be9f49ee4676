/*
 * Builds and reads the _links section of a job info, where each link name maps to an object whose
 * href holds a relative path. Setters are chainable and replace any earlier link of the same name;
 * getters give null when the link object is absent.
 */
package de.dfki.sds.servicia.connectors.rest;

import kong.unirest.json.JSONObject;

/**
 * HATEOAS-style links, each stored as an object with an href.
 */
public class JsonRestLinks {

	private JSONObject links;

	public JsonRestLinks() {
		this.links = new JSONObject();
	}

	public JsonRestLinks(JSONObject json) {
		// The object is used as given, not copied, so edits through this instance change that
		// object.
		this.links = json;
	}

	/**
	 * Wraps the path in a new href object, replacing whatever the key held before.
	 */
	protected void putHref(String key, String v) {
		JSONObject href = new JSONObject();
		href.put(Key.HREF, v);
		links.put(key, href);
	}

	protected String fromHref(String key) {
		// A missing key or a non-object value gives null here.
		JSONObject elt = links.optJSONObject(key);
		if (elt == null) {
			return null;
		}
		return elt.optString(Key.HREF);
	}

	// ---------------------

	public JsonRestLinks setSelf(String relPath) {
		putHref(Key.SELF, relPath);
		return this;
	}

	public String getSelf() {
		return fromHref(Key.SELF);
	}

	// ---------------------

	public JsonRestLinks setError(String relPath) {
		putHref(Key.ERROR, relPath);
		return this;
	}

	public String getError() {
		return fromHref(Key.ERROR);
	}

	// ---------------------

	public JsonRestLinks setLog(String relPath) {
		putHref(Key.LOG, relPath);
		return this;
	}

	public String getLog() {
		return fromHref(Key.LOG);
	}

	// ---------------------

	public JsonRestLinks setResult(String relPath) {
		putHref(Key.RESULT, relPath);
		return this;
	}

	public String getResult() {
		return fromHref(Key.RESULT);
	}

	// ---------------------

	public JsonRestLinks setState(String relPath) {
		putHref(Key.STATE, relPath);
		return this;
	}

	public String getState() {
		return fromHref(Key.STATE);
	}

	// ---------------------

	public String asJson() {
		return links.toString();
	}

	// ---------------------

	public interface Key {
		public static final String SELF = "self";
		public static final String ERROR = "error";
		public static final String LOG = "log";
		public static final String RESULT = "result";
		public static final String STATE = "state";

		public static final String HREF = "href";
	}

}
