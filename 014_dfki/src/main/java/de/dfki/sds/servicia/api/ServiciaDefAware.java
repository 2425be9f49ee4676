/*
 * Marks a service that can hand out its ServiciaDef, which ServiciaContainer reads to list
 * manpages.
 */
package de.dfki.sds.servicia.api;

public interface ServiciaDefAware {

	ServiciaDef getServiceDef();
}
