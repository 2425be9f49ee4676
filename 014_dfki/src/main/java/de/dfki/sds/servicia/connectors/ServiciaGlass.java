/*
 * Contract for objects that hand out a ServiciaApi through getServica.
 */
package de.dfki.sds.servicia.connectors;

import de.dfki.sds.servicia.api.ServiciaApi;

public interface ServiciaGlass {
	public ServiciaApi getServica();
}
