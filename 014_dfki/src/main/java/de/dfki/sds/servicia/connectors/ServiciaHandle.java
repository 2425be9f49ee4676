/*
 * Subtype of ServiciaApi that adds no members of its own.
 */
package de.dfki.sds.servicia.connectors;

import de.dfki.sds.servicia.api.ServiciaApi;

public interface ServiciaHandle extends ServiciaApi {

}
