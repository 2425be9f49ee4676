package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.api.ServiciaRegistry;

/**
 * The registry of a servicia REST endpoint, served at {@code <endpoint>/registry}.
 */
public class RestServiciaRegistry implements ServiciaRegistry {

	private final String endpoint;

	public RestServiciaRegistry(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String toString() {
		return String.format("RestServiciaRegistry [%s/registry]", endpoint);
	}
}
