package de.dfki.sds.servicia.rest;

/**
 * The body of a 201 answer to a job start; serialised as {"id": ...}.
 */
public class JobCreatedResponse {

	private final String id;

	public JobCreatedResponse(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
