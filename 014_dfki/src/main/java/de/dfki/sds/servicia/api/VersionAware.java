/*
 * Implemented by services that can list the versions they offer.
 */
package de.dfki.sds.servicia.api;

import java.util.List;

public interface VersionAware {

	List<String> getAvailableVersions();
}
