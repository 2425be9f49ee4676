/*
 * Starts an embedded Jetty HTTP server on port 8080 that sends every request path to one shared
 * DeboilerplaterServlet. Log levels for the server, servlet and extraction classes are raised
 * first, and main then blocks until the server stops.
 */
package de.dfki.sds.deboilerplater.server;

import de.dfki.sds.deboilerplater.impl.Deboilerplater;
import de.dfki.sds.deboilerplater.impl.readability.ReadabilityEngineWrapper;
import de.dfki.sds.deboilerplater.impl.readability.ReadabilityWrapper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeboilerplaterServer {

	private static Logger logger = LoggerFactory.getLogger(DeboilerplaterServer.class);
	
	private static Server server;

	/**
	 * Uses the Log4j Configurator to set per-class levels at runtime: DEBUG for server, servlet
	 * and Deboilerplater, and the finer TRACE for both readability wrappers.
	 */
	private static void setLogLevels() {
		Configurator.setLevel(DeboilerplaterServer.class.getName(), Level.DEBUG);
		Configurator.setLevel(DeboilerplaterServlet.class.getName(), Level.DEBUG);
		Configurator.setLevel(Deboilerplater.class.getName(), Level.DEBUG);
		Configurator.setLevel(ReadabilityWrapper.class.getName(), Level.TRACE);
		Configurator.setLevel(ReadabilityEngineWrapper.class.getName(), Level.TRACE);
	}
	
	public static void main(String[] args) throws Exception {
		setLogLevels();
		
		int port = 8080;
		server = new Server(port);

		ServletHandler handler = new ServletHandler();
		server.setHandler(handler);

		DeboilerplaterServlet servlet = new DeboilerplaterServlet();

		// Map servlet to context
		handler.addServletWithMapping(new ServletHolder(servlet), "/");

		server.start();
		logger.info("Server up.");
		// join blocks the main thread until Jetty stops, so "Server down." is logged only after
		// shutdown.
		server.join();
		logger.info("Server down.");
	}

	/**
	 * Private, so the class is used only through its static main.
	 */
	private DeboilerplaterServer() throws Exception {
	}
	
}
