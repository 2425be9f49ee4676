/*
 * Lets an implementation expose itself as a javax.servlet Servlet.
 */
package de.dfki.sds.servicia.rest;

import javax.servlet.Servlet;

public interface ServletAwareGlass {

	Servlet getAsServlet();

}
