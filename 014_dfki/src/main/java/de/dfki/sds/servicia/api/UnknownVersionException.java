package de.dfki.sds.servicia.api;

/**
 * A job asked for a version the service does not have.
 */
public class UnknownVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownVersionException(String msg) {
		super(msg);
	}
}
