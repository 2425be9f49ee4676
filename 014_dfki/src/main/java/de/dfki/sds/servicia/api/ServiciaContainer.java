/*
 * Registry of ServiciaApi instances looked up by name; its only default method builds a
 * version-to-manpage map from a service's ServiciaDef.
 */
package de.dfki.sds.servicia.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds services by name.
 */
public interface ServiciaContainer {

	ServiciaContainer addService(ServiciaApi service);

	void removeService(String name);

	List<ServiciaApi> getServices();

	ServiciaApi getServiceByName(String name);

	List<String> getAvailableVersionsForService(String name);

	/**
	 * Manpage by version; from the service's definition where it has one.
	 */
	default Map<String, ServiciaDef.Manpage> getManpagesForService(String name) {
		Map<String, ServiciaDef.Manpage> result = new HashMap<>();
		// An unknown name or a service without a definition yields an empty map, not null, because
		// instanceof is false for null; a repeated version keeps the last manpage.
		if (getServiceByName(name) instanceof ServiciaDefAware defAware) {
			defAware.getServiceDef().getVersionedFunctions().forEach(vfn -> result.put(vfn.version(), vfn.manpage()));
		}
		return result;
	}
}
