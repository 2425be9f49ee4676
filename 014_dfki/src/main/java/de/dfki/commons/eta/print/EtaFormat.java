/*
 * Turns an Eta's state into one line of text for printing.
 */
package de.dfki.commons.eta.print;

import de.dfki.commons.eta.Eta;

public interface EtaFormat {
	String format(Eta eta);
}
