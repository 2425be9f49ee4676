package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.api.ServiciaApi;

/**
 * Static entry points for the JAX-RS (Jersey) side, like {@link de.dfki.sds.servicia.pub.Pub}.
 */
public class JaxrsPub {

	public static ServiciaJaxrsGlass jaxrsGlass(ServiciaApi... services) {
		return new ServiciaJaxrsGlass(services);
	}
}
