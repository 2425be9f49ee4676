package de.dfki.sds.servicia.rest;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiciaRestServer {

	private static final Logger logger = LoggerFactory.getLogger(ServiciaRestServer.class);

	private String basePath;
	private int port;
	private Server server;
	private ServletContextHandler context;

	public ServiciaRestServer(final String basePath, final int port) {
		this.basePath = basePath;
		this.port = port;
		// Jetty binds the port only on start(), not here.
		server = new Server(port);

		final String contextPath = getBasePath() + "/*";
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);

		server.setHandler(context);
	}

	private int getPort() {
		return port;
	}

	private String getBasePath() {
		return basePath;
	}

	public void setServices(final ServiciaRestGlassContainer restContainer) {
		final Servlet serviciaServlet = restContainer.getAsServlet();

		final ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(getBasePath());
		handler.addServlet(new ServletHolder(serviciaServlet), "/*");
		// Replaces the context handler set in the constructor, so the servlet is mounted at
		// basePath. Call this before start().
		server.setHandler(handler);

		logger.debug("adding context handler for {} -> will listen to {}/*", restContainer.getServices(), getBasePath());
	}

	public String getEndpointBaseurl() {
		return "http://localhost:" + getPort();
	}
	
	public void start() throws Exception {
		logger.debug("{}    listening...", getEndpointBaseurl());
		// Returns once Jetty has started; use join or startAndWait to block until it stops.
		server.start();
	}

	public void startAndWait() throws Exception {
		start();
		// Blocks until the server stops.
		server.join();
		logger.debug("{}    stopped (startAndWait)", getEndpointBaseurl());
	}

	public void join() throws Exception {
		server.join();
		logger.debug("{}    stopped (join)", getEndpointBaseurl());
	}

	public void stop() throws Exception {
		server.stop();
		logger.debug("{}    stopped", getEndpointBaseurl());
	}

}
