package de.dfki.sds.servicia.api;

/**
 * A place that lists services.
 */
public interface ServiciaRegistry {

}
