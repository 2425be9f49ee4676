/*
 * One pipeline step: the service name, its endpoint and its transport, which defaults to REST when
 * the conf gives none.
 */
package de.dfki.sds.servicia.app;

public class ServiciaConf {

	public String name;

	public String transport = REST;
	public static final String REST = "REST";
	public static final String JSONRPC = "JSONRPC";

	public String endpoint;
	
	public String toString() {
		return "name: " + name + "   endpoint: " + endpoint + " ("+ transport +")";
	}

}
