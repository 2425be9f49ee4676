package de.dfki.sds.servicia.connectors;

import de.dfki.sds.servicia.api.ServiciaContainer;

/**
 * marker
 */
public interface ServiciaGlassContainer extends ServiciaContainer {
	
}
