/*
 * Deprecated ServiciaGlass that returns the ServiciaApi given at construction unchanged, with no
 * transport in between.
 */
package de.dfki.sds.servicia.connectors;

import de.dfki.sds.servicia.api.ServiciaApi;

@Deprecated
public class ServiciaDirectGlass implements ServiciaGlass {
	
	private ServiciaApi servicia;
	
	public ServiciaDirectGlass(ServiciaApi servicia) {
		this.servicia = servicia;
	}

	@Override
	public ServiciaApi getServica() {
		return servicia;
	}

}
