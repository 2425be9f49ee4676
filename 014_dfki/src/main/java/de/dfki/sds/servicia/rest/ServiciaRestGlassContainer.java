package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.connectors.ServiciaGlassContainer;

/**
 * 
 * shortcut
 * 
 * combines {@link ServiciaGlassContainer} and {@link ServletAwareGlass}
 * 
 */
public interface ServiciaRestGlassContainer extends ServiciaGlassContainer, ServletAwareGlass {

}
