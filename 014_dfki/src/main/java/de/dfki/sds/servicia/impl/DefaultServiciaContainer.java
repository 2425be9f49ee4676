/*
 * Keeps registered services in memory, indexed by the name each one reports when it is added.
 * addService fills up to three maps: every service goes into the service map, ServiciaDefAware
 * ones also contribute their versioned functions, and VersionAware ones their version list.
 * removeService clears all three maps for a name. Version and manpage queries read only the two
 * side maps, so they return nothing for services lacking those interfaces.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.commons.stream.Streams;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaContainer;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaDefAware;
import de.dfki.sds.servicia.api.VersionAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultServiciaContainer implements ServiciaContainer {
	
	private Map<String, ServiciaApi> servicesByName = new HashMap<>();
	private Map<String, List<ServiciaDef.VersionedFn>> versionFnsByName = new HashMap<>();
	private Map<String, List<String>> versionsNrsByName = new HashMap<>();
	
	private Map<String, List<ServiciaDef.VersionedFn>> getVersionFnsByName() {
		return versionFnsByName;
	}
	
	public Map<String, List<String>> getVersionsNrs() {
		return versionsNrsByName;
	}


	@Override
	public ServiciaContainer addService(ServiciaApi service) {
		// A second service with the same name replaces the first in the service map.
		getServicesByName().put(service.getName(), service);
		if (service instanceof ServiciaDefAware defAware) {
			getVersionFnsByName().put(service.getName(), defAware.getServiceDef().getVersionedFunctions());
		}
		if (service instanceof VersionAware versionAware) {
			getVersionsNrs().put(service.getName(), versionAware.getAvailableVersions());
		}
		return this;
	}
	
	@Override
	public void removeService(String name) {
		// Prunes the service map and drops the version and function entries under this name.
		getServicesByName().values().removeIf(s -> s.getName().equals(name));
		getVersionFnsByName().remove(name);
		getVersionsNrs().remove(name);
	}


	@Override
	public List<ServiciaApi> getServices() {
		// Returns a fresh list, so callers may modify it without changing the container.
		return new ArrayList<>(getServicesByName().values());
	}
	
	public Map<String, ServiciaApi> getServicesByName() {
		return servicesByName;
	}
	
	@Override
	public ServiciaApi getServiceByName(String name) {
		// Scans the copied service list by reported name instead of looking up the map key.
		return Streams.pick(getServices(), s -> s.getName().equals(name));
	}
	
	
	//----------------------------------------------------------------------------------------------------------------------

	@Override
	public List<String> getAvailableVersionsForService(String name) {
		// Plain HashMap lookup, so an unknown or non-VersionAware name yields null rather than an
		// empty list.
		return getVersionsNrs().get(name);
	}

	@Override
	public Map<String, ServiciaDef.Manpage> getManpagesForService(String name) {
		// Unknown or non-ServiciaDefAware names yield an empty result. If versions repeat, the
		// later function wins.
		List<ServiciaDef.VersionedFn> fnsForService = getVersionFnsByName().getOrDefault(name, new ArrayList<>());
		Map<String, ServiciaDef.Manpage> result = new HashMap<>();
		
		fnsForService.forEach(vfn -> result.put(vfn.version(), vfn.manpage()));
		
		return result;
	}

}
