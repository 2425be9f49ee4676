/*
 * Handles GET /deboilerplate by taking the page URL from the "url" header and the raw HTML from
 * the request body. It passes both to one Deboilerplater built in the constructor and shared by
 * all requests, then writes the result back as UTF-8 HTML.
 */
package de.dfki.sds.deboilerplater.server;

import de.dfki.sds.deboilerplater.impl.Deboilerplater;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeboilerplaterServlet extends HttpServlet {
	
	private static Logger logger = LoggerFactory.getLogger(DeboilerplaterServlet.class);



	private Deboilerplater deboilerplater;

	
	public DeboilerplaterServlet() throws Exception {

		this.deboilerplater = new Deboilerplater(10);

	}
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		//ex: /deboilerplate
		String servletPath = request.getServletPath();

		// Because the servlet is mapped to "/", getServletPath returns the whole path:
		// "/deboilerplate" passes, while "/deboilerplate/x" returns with no body written.
		if (!servletPath.equals("/deboilerplate")){
			return;
		}
		
		// getHeader returns null when the header is absent, and that null is passed on unchanged.
		String url = request.getHeader("url");
		logger.debug("----------- new request ------------");
		logger.debug("url = " + url);
		
		// The whole request body is read in the charset its Content-Type names, else as UTF-8, even though this is a GET request.
		String html = IOUtils.toString(request.getInputStream(), request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8");
		
		
		String cleanHtml = null;
		if(html != null)  cleanHtml = deboilerplater.removeBoilerplateFromWebsite(url, html);
		
		// A null result becomes "", so a successful request always writes at least a line
		// separator.
		if(cleanHtml == null) {
			logger.debug("cleanHtml == null  =>  cleanHtml := \"\"");
			cleanHtml = "";
		}
		
		// Logs input and output sizes, e.g. "5000 / 1200" for a 5000-character page reduced to
		// 1200.
		logger.debug("html / cleanHtml = {} / {}", html.length(), cleanHtml.length());

		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println(cleanHtml);

	}

}
