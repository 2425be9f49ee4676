/*
 * An HTTP client for one job that already exists, whose endpoint is the job's own URL. Every
 * method except getJobId and getWaiter appends a suffix to that URL, sends the request through
 * doRequest (which follows one 302 redirect), throws when the status is 400 or higher, and turns
 * the body into a string, a list of lines, a JSON-backed info object or a data container. All
 * requests share one client, created on first use from the Config that the service handle passes
 * on from its own.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.commons.array.Easy;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.waiter.ServiciaDefaultWaiter;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kong.unirest.Config;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * REST client (job)
 * 
 * @see ServiciaRestHandle
 * 
 */
public class ServiciaRestJobHandle extends ServiciaRestBase implements ServiciaJobApi {

	private static final Logger logger = LoggerFactory.getLogger(ServiciaRestJobHandle.class);

	/**
	 * Only returned by getJobId; requests never use it, since the endpoint already names the job.
	 */
	private String jobId;

	/**
	 * endpointUrl is the job's own URL. Every request appends a suffix from ServiciaRest.Path.Job
	 * to it.
	 */
	public ServiciaRestJobHandle(final Config restConfig, final String jobId, final String endpointUrl) {
		super(restConfig, endpointUrl);
		this.jobId = jobId;
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public void stop() throws Exception {
		logger.debug("{}: stop()", getEndpoint());

		// the endpoint already points at the job, only the action suffix is appended
		final String url = getEndpoint() + ":cancel";

		// The literal ":cancel" is appended because Path.Job.STOP holds the full job pattern, not
		// a suffix. The POST carries no body.
		final HttpResponse<String> httpResponse = doRequest(url, reqUrl -> getRestClient().post(reqUrl).asString());
		
		// Failure messages carry the response body, not the status text.
		if(httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getBody());
		}
	}

	@Override
	public String getErrorMsg() throws Exception {
		logger.debug("{}: getErrorMsg()", getEndpoint());
		
		final String url = getEndpoint() + ServiciaRest.Path.Job.ERROR;
		
		final HttpResponse<String> httpResponse = doRequest(url, reqUrl -> getRestClient().get(reqUrl).asString());

		if(httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getBody());
		}
		
		return httpResponse.getBody();
	}

	@Override
	public ServiciaJobInfo getJobInfo() {
		logger.debug("{}: getJobInfo()", getEndpoint());
		final String url = getEndpoint() + ServiciaRest.Path.Job.INFO;

		// The body must parse as a JSON object to be wrapped in JsonJobInfo.
		final HttpResponse<JsonNode> httpResponse = doRequest(url, reqUrl -> getRestClient().get(reqUrl).asJson());

		if(httpResponse.getStatus() >= 400) {
			// Unchecked, because getJobInfo declares no checked exception.
			throw new RuntimeException(httpResponse.getStatusText());
		}
		
		final JsonNode jsonNode = httpResponse.getBody();
		return new JsonJobInfo(jsonNode.getObject());
	}

	@Override
	public List<String> getLog(final int limit) throws Exception {
		logger.debug("{}: getLogs()", getEndpoint());

		final String url = getEndpoint() + ServiciaRest.Path.Job.LOG;

		// The limit goes into the query string, so a limit of 10 requests
		// "<endpoint>/log?limit=10".
		final HttpResponse<String> httpResponse = doRequest(url, reqUrl -> getRestClient().get(reqUrl).queryString("limit", String.valueOf(limit)).asString());
		
		if(httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getBody());
		}
		
		final String lines = httpResponse.getBody();
		// \R matches any line break, so "a\r\nb\n" gives ["a", "b"], because split drops trailing
		// empty strings. An empty body gives a new empty list, while a non-empty one gives a
		// fixed-size list.
		return Easy.isEmpty(lines) ? new ArrayList<>() : Arrays.asList(lines.split("\\R"));
	}

	@Override
	public DataContainer getResult() throws Exception {
		logger.debug("{}: getResult()", getEndpoint());

		final String url = getEndpoint() + ServiciaRest.Path.Job.RESULT;

		// Read as a string rather than as JSON, so a result body that is not JSON still reaches
		// the container.
		final HttpResponse<String> httpResponse = doRequest(url, reqUrl -> getRestClient().get(reqUrl).asString());

		if(httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getBody());
		}
		
		final String json = httpResponse.getBody();
		// The body is wrapped as is, whatever its content.
		return new JsonDataContainer(json);
	}

	@Override
	public ServiciaJobWaiter getWaiter() {
		// A new waiter is created on every call.
		return new ServiciaDefaultWaiter(this);
	}

}
