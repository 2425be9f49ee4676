package de.dfki.sds.servicia.api;

import de.dfki.sds.servicia.rest.JsonServiciaOptions;

import java.util.Collections;
import java.util.Map;

/**
 * What a job is started with: service name, version, and the input, output and config sections.
 * Custom options are in-process values that are never serialized.
 */
public interface ServiciaOptions {

	Map<String, Object> NO_CUSTOM_OPTIONS = Collections.emptyMap();

	static MutableServiciaOptions create() {
		return new JsonServiciaOptions();
	}

	static MutableServiciaOptions fromJson(String json) {
		return new JsonServiciaOptions(json);
	}

	static MutableServiciaOptions fromJson(String json, Map<String, Object> customOptions) {
		return new JsonServiciaOptions(json, customOptions);
	}

	String getService();

	String getVersion();

	DataContainer getInput();

	DataContainer getOutput();

	DataContainer getConfig();

	String asJson();

	String asPrettyJson();

	/**
	 * A mutable copy, custom options included.
	 */
	MutableServiciaOptions edit();
}
