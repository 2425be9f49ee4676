/*
 * Registry of services keyed by their name, with a second map caching the version list of each
 * service that is VersionAware. addService and removeService keep both maps in step, and the
 * lookups read only these maps without asking the services again.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaContainer;
import de.dfki.sds.servicia.api.VersionAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapBasedServiciaContainer implements ServiciaContainer {

  private Map<String, ServiciaApi> servicesByName = new HashMap<>();
  private Map<String, List<String>> versionsByServiceName = new HashMap<>();

  
  public Map<String, ServiciaApi> getServicesByName() {
    return servicesByName;
  }
  
  protected Map<String,List<String>> getVersionsByServiceName() {
    return versionsByServiceName;
  }

  @Override
  public ServiciaContainer addService(ServiciaApi service) {
    // A service whose name is already present replaces the earlier entry.
    getServicesByName().put(service.getName(), service);
    if(service instanceof VersionAware versionAware) {
      // The version list is fetched once, at registration, and the list object returned then is
      // what later lookups give back.
      getVersionsByServiceName().put(service.getName(), versionAware.getAvailableVersions());
    }
    return this;
  }

  @Override
  public void removeService(String name) {
    getServicesByName().remove(name);
    getVersionsByServiceName().remove(name);
  }

  @Override
  public List<ServiciaApi> getServices() {
    // Returns a new list in HashMap order, so changing it does not alter the registry.
    return new ArrayList<>(getServicesByName().values());
  }

  @Override
  public ServiciaApi getServiceByName(String name) {
    return getServicesByName().get(name);
  }

  @Override
  public List<String> getAvailableVersionsForService(String name) {
    // Unknown names and services that are not VersionAware both give an empty list.
    return getVersionsByServiceName().getOrDefault(name, Collections.emptyList());
  }

}
