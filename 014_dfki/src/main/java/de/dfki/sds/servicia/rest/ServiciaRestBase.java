/*
 * Base for REST clients: keeps an endpoint and a Unirest configuration, builds one client from
 * that configuration on first use, and runs requests through doRequest.
 */
package de.dfki.sds.servicia.rest;

import java.util.function.Function;

import kong.unirest.Config;
import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

public class ServiciaRestBase {

	protected String endpoint;
	protected final Config restConfig;

	private UnirestInstance restClient;

	public ServiciaRestBase(final Config restConfig, final String endpoint) {
		this.restConfig = restConfig;
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public Config getRestConfig() {
		return restConfig;
	}

	public UnirestInstance getRestClient() {
		// Built lazily on the first call; later calls reuse the same instance.
		if (restClient == null) {
			restClient = new UnirestInstance(getRestConfig());
		}

		return restClient;
	}

	protected <T> HttpResponse<T> doRequest(final String url, final Function<String, HttpResponse<T>> call) {

		// The call receives the URL so a redirect can replay the same request. Only one hop is
		// followed: a second 302 is returned as is, as is a 302 without a Location header.
		HttpResponse<T> response = call.apply(url);

		// follow a 302 redirect once
		if (response.getStatus() == 302) {
			final String location = response.getHeaders().getFirst("Location");

			if (location != null) {
				response = call.apply(location);
			}
		}

		return response;
	}

}
