package de.dfki.commons.http;

import javax.servlet.http.HttpServletRequest;

/**
 * The origin (scheme, host, port) a client used, taken from the X-Forwarded-* headers a proxy
 * sets, else from the request itself.
 */
public class ForwardOrigin {

	private final String scheme;
	private final String host;
	private final int port;

	public ForwardOrigin(String scheme, String host, int port) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
	}

	public static ForwardOrigin from(HttpServletRequest request) {
		String scheme = first(request.getHeader("X-Forwarded-Proto"));
		String host = first(request.getHeader("X-Forwarded-Host"));
		String portStr = first(request.getHeader("X-Forwarded-Port"));
		if (scheme == null)
			scheme = request.getScheme();
		int port = -1;
		if (host != null) {
			// a forwarded host may carry its port
			int colon = host.lastIndexOf(':');
			if (colon > 0 && !host.endsWith("]")) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
		} else {
			host = request.getServerName();
			port = request.getServerPort();
		}
		if (portStr != null)
			port = Integer.parseInt(portStr);
		return new ForwardOrigin(scheme, host, port);
	}

	/** The first value of a comma separated header, null if absent. */
	private static String first(String header) {
		if (header == null || header.isBlank())
			return null;
		return header.split(",")[0].trim();
	}

	/**
	 * scheme://host[:port]; the port is left out when it is the scheme's default or unknown.
	 */
	public String toHttp() {
		boolean defaultPort = port < 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		return scheme + "://" + host + (defaultPort ? "" : ":" + port);
	}
}
