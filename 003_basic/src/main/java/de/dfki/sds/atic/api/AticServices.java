/*
 * The services returned by Atic.services(); OBIE is the only one offered.
 */
package de.dfki.sds.atic.api;

public interface AticServices {

    OBIE obie();
}
