/*
 * Client for one named service at a REST endpoint. startNewJob posts the options as JSON to the
 * endpoint and builds a job handle from the response's Location header and id field. getJobInfos
 * fetches the job listing with a limit and keys it by job id; getJobById looks a job up in that
 * listing to pick its URL. Both startNewJob and getJobInfos send their request through doRequest
 * on the lazily built client, and a status of 400 or more raises an Exception carrying the status
 * text.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.commons.stream.Streams;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kong.unirest.Config;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * REST client (service)
 * 
 * @see ServiciaRestJobHandle
 * 
 */
public class ServiciaRestHandle extends ServiciaRestBase implements ServiciaApi {

	private static final Logger logger = LoggerFactory.getLogger(ServiciaRestHandle.class);

	private String serviceName;

	public ServiciaRestHandle(final String serviceName, final String endpoint) {
		// Connect timeout is 15 minutes (900000 ms) and socket timeout one hour (3600000 ms); both
		// fit in an int.
		super(
				new Config().connectTimeout((int) TimeUnit.MINUTES.toMillis(15))
						.socketTimeout((int) TimeUnit.HOURS.toMillis(1)).followRedirects(true).addShutdownHook(true),
				endpoint);
		this.serviceName = serviceName;
	}

	@Override
	public String getName() {
		return serviceName;
	}

	public String getServiceEndpoint() {
		return getEndpoint();
	}

	@Override
	public ServiciaJobApi startNewJob(ServiciaOptions options) throws Exception {
		logger.debug("startNewJob(options={})", options);

		final String serviceName = options.getService();

		// Options without a service get this handle's name on an edited copy, so the caller's
		// object stays unchanged.
		if (serviceName == null) {
			options = options.edit().setService(getName());
		}

		final String jsonAsString = options.asJson();
		final String url = getServiceEndpoint();

		HttpResponse<JsonNode> httpResponse =
				doRequest(url, reqUrl -> getRestClient().post(reqUrl).contentType("application/json").body(jsonAsString).asJson());

		if (httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getStatusText());
		}

		// Null if the server sends no Location header; it is still passed on as the job URL.
		final String jobUrl = httpResponse.getHeaders().getFirst("Location");

		final JSONObject json = httpResponse.getBody().getObject();
		// A body without an id field makes getString throw.
		final String jobId = json.getString("id");

		return new ServiciaRestJobHandle(getRestConfig(), jobId, jobUrl);
	}

	@Override
	public Map<String, ServiciaJobInfo> getJobInfos(final int limit) throws Exception {
		logger.debug("getJobInfos(limit={})", limit);

		final String url = getServiceEndpoint();

		final HttpResponse<JsonNode> httpResponse =
				doRequest(url, reqUrl -> getRestClient().get(reqUrl).queryString("limit", String.valueOf(limit)).asJson());

		if (httpResponse.getStatus() >= 400) {
			throw new Exception(httpResponse.getStatusText());
		}

		// The body is wrapped as a JsonJobInfoList to obtain the job infos, which are then keyed
		// by getJobId.
		final JsonNode jobListAsNode = httpResponse.getBody();
		final JSONObject jsonObject = jobListAsNode.getObject();
		final JsonJobInfoList jobList = new JsonJobInfoList(jsonObject);
		final List<ServiciaJobInfo> jobs = jobList.getJobInfos();

		return Streams.mapToMapFromValues(jobs, ServiciaJobInfo::getJobId);
	}

	@Override
	public ServiciaJobApi getJobById(final String jobId) throws Exception {
		// Null when the listing has no such job; the job URL then keeps the templated default. For
		// example, name ocr and id 42 give the endpoint plus "/ocr/job/42", and the URL stays null
		// when this handle has no name.
		final ServiciaJobInfo jobInfo = getJobInfos().get(jobId);
		// A job missing from the listing is addressed where the server serves it: {service}/job/{jobid}.
		String jobEndpoint = getName() == null ? null : getEndpoint() + ServiciaRest.Path.Job.BASE_PATTERN.replace(ServiciaRest.Path.Service.SERVICE_NAME_PATTERN, getName()).replace(ServiciaRest.Path.Job.JOB_ID_PATTERN, jobId);
		
		// Only JsonJobInfo carries links; any other info, or null, keeps the templated default.
		if(jobInfo instanceof JsonJobInfo) {
			JsonJobInfo jsonJobInfo = (JsonJobInfo) jobInfo;
			final String selfLink = jsonJobInfo.getLinks().getSelf();
			// An absolute self link (the server writes these) is used as is, a relative one is taken
			// as relative to the service endpoint. Without one, the id is put into
			// "/{jobid: [^:/]+}", e.g. "/42".
			if(selfLink != null && selfLink.matches("^https?://.*")) {
				jobEndpoint = selfLink;
			} else if(selfLink != null) {
				jobEndpoint = getEndpoint() + selfLink;
			} else {
				jobEndpoint = getEndpoint() + ServiciaRest.Path.Job.FALLBACK_BASE_PATTERN.replace(ServiciaRest.Path.Job.JOB_ID_PATTERN, jobId);
			}
		}
		
		// The job handle receives this client's configuration, not its client instance.
		return new ServiciaRestJobHandle(getRestConfig(), jobId, jobEndpoint);
	}

}
