package de.dfki.commons.http;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kong.unirest.HttpResponse;

/**
 * The status and the usual headers of a HEAD response.
 */
public class HttpHeadResult {

	private final int code;
	private final String lastModified;
	private final String eTag;
	private final String contentType;
	private final String contentLength;

	public HttpHeadResult(HttpResponse<?> response) {
		this.code = response.getStatus();
		this.lastModified = response.getHeaders().getFirst("Last-Modified");
		this.eTag = response.getHeaders().getFirst("ETag");
		this.contentType = response.getHeaders().getFirst("Content-Type");
		this.contentLength = response.getHeaders().getFirst("Content-Length");
	}

	public int getCode() {
		return code;
	}

	public String getLastModifiedString() {
		return lastModified;
	}

	/**
	 * The Last-Modified header (RFC 1123) as a date, or null when it is absent.
	 */
	public Date getLastModified() {
		if (lastModified == null || lastModified.isEmpty())
			return null;
		return Date.from(ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
	}

	public String getETag() {
		return eTag;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * -1 when the header is absent.
	 */
	public long getContentLength() {
		return contentLength == null || contentLength.isEmpty() ? -1 : Long.parseLong(contentLength);
	}
}
