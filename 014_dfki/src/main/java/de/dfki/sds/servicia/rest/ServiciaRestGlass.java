package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.connectors.ServiciaGlass;

/**
 * 
 * shortcut
 * 
 * combines {@link ServiciaGlass} and {@link ServletAwareGlass}
 * 
 */
public interface ServiciaRestGlass extends ServiciaGlass, ServletAwareGlass {

}
