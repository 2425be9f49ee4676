/*
 * Publishes a set of services as a JSON REST API through Jersey, optionally inside an embedded
 * Jetty server. Nested resource classes map URL templates (the registry, a service, a job and its
 * error, log, result and state, plus ":wait" and ":cancel" suffixes) to lookups in one shared
 * ServicesByName container, which ServiciaBinder injects into every resource instance. Static
 * helpers start jobs, wrap job info JSON with link objects, list recent jobs and cancel jobs.
 * Absolute links start with the static appBaseUrl if it is set, otherwise with the origin derived
 * from the request. getAsServlet builds the Jersey configuration, and startServer mounts that
 * servlet in Jetty under a context path.
 */
package de.dfki.sds.servicia.rest;

import ch.qos.logback.classic.Level;

import com.google.gson.Gson;

import de.dfki.commons.array.Easy;
import de.dfki.commons.error.ErrorUtil;
import de.dfki.commons.http.ForwardOrigin;
import de.dfki.commons.logging.LogbackUtil;
import de.dfki.commons.string.StringUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableDataContainer;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaJobLog;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.api.UnknownVersionException;
import de.dfki.sds.servicia.impl.DefaultServiciaContainer;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.services.FolderCopyService;
import de.dfki.sds.servicia.services.echobot.ServiciaEchoBot;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiciaJaxrsGlass implements ServiciaRestGlassContainer {

	/**
	 * Shared by the static helpers and by the resource classes that do not declare their own
	 * logger; WaitingServiciaResource and ServiciaResource shadow it with a logger of their own.
	 */
	static final Logger logger = LoggerFactory.getLogger(ServiciaJaxrsGlass.class);

	/**
	 * The host[:port] of the current request (e.g. "http://www.myhost.example:8080"), taken from the app base url if it is set, otherwise from the forward headers of the request.
	 * @param request The current request.
	 * @return the app base url or the origin of the request
	 */
	public static String getHostWithPort(HttpServletRequest request) {
		// The header dump runs only at trace level, so headers are not enumerated on normal
		// requests; main turns trace on for this package.
		if(logger.isTraceEnabled()) {
			List<String> headerNames = Collections.list(request.getHeaderNames());
			for(String headerNm : headerNames) {
				List<String> headerVals = Collections.list(request.getHeaders(headerNm));
				for(String val : headerVals) {
					logger.trace("{}: {}", headerNm, val);
				}
			}
		}

		// A configured base URL takes precedence over the request, so every generated link then
		// uses it, whatever host or proxy the request came through.
		if(getAppBaseUrl() != null)
			return getAppBaseUrl();
		
		// Without a base URL, the origin is derived from the request through ForwardOrigin and
		// rendered with toHttp.
		ForwardOrigin originWithFallback = ForwardOrigin.from(request);
		return originWithFallback.toHttp();
	}

	public static String getAbsContextPath(HttpServletRequest servletRequest) {
		return ServiciaJaxrsGlass.getHostWithPort(servletRequest)+ServiciaJaxrsGlass.getContextPath(servletRequest);
	}

	/**
	 * Unlike getAbsContextPath this appends the path info, giving the absolute URL of the resource
	 * actually requested; JobResource uses it as the job's self link.
	 */
	public static String getAbsFullPath(HttpServletRequest servletRequest) {
		return ServiciaJaxrsGlass.getHostWithPort(servletRequest)+ServiciaJaxrsGlass.getFullRequestPath(servletRequest);
	}

	public static String getContextPath(HttpServletRequest servletRequest) {
		return servletRequest.getContextPath()+servletRequest.getServletPath();
	}

	public static String getFullRequestPath(HttpServletRequest servletRequest) {
		String path = servletRequest.getContextPath()+servletRequest.getServletPath();
		// Path info is null when the request hits the servlet path exactly; the guard keeps the
		// text "null" out of the path.
		if(servletRequest.getPathInfo()!=null)
			path+=servletRequest.getPathInfo();
		return path;
	}

	public static String getServiceUrl(String contextPath, String serviceName) {
		// The replace swaps the whole template placeholder, regex included, for the name, so
		// ("/api", "echo") gives "/api/echo"; the template text must match the @Path strings below
		// exactly or nothing is replaced.
		return contextPath + "/{service: [^:/]+}".replace("{service: [^:/]+}", serviceName);
	}

	public static String getJobUrl(String contextPath, String serviceName, String jobId) {
		// The job id is substituted first, then the service: ("/api", "echo", "42") gives
		// "/api/echo/job/42".
		return contextPath + "/{service: [^:/]+}/job/{jobid: [^:/]+}".replace("{jobid: [^:/]+}", jobId).replace("{service: [^:/]+}", serviceName);
	}

	/**
	 * The suffixes "/error", "/log", "/result" and "/state" match JobResource's sub-paths, and
	 * ":cancel" matches DeleteJobResource, so ".../job/42" gets a cancel link ".../job/42:cancel".
	 */
	private static JsonRestLinks createJobLinks(String resourcePath) {
		JsonRestLinks links = new JsonRestLinks();
		links.setSelf(resourcePath);
		links.setError(resourcePath+"/error");
		links.setLog(resourcePath+"/log");
		links.setResult(resourcePath+"/result");
		links.setState(resourcePath+"/state");
		links.setCancel(resourcePath + ":cancel");
		return links;
	}

	private static JsonRestLinks createServiceLinks(String resourcePath) {
		JsonRestLinks links = new JsonRestLinks();
		links.setSelf(resourcePath);
		return links;
	}

	/**
	 * Helper function to start a new job.
	 * 
	 * @param contextPath
	 * @param servicia The service used for creating the new job.
	 * @param options The options to use for the new job.
	 * @return 201 with the job location, 400 on an unknown version, 500 on other errors
	 */
	public static Response startNewJob(String contextPath, ServiciaApi servicia, ServiciaOptions options) {
		// Starts as 200; on success it becomes 201, and each failure branch replaces the builder
		// with a new one.
		Response.ResponseBuilder response = Response.ok();
		try {
			ServiciaJobApi job = servicia.startNewJob(options);
			String jobId = job.getJobId();
			// Same result as getJobUrl(contextPath, servicia.getName(), jobId); it becomes the
			// Location header of the 201.
			String jobLocation = contextPath + "/{service: [^:/]+}/job/{jobid: [^:/]+}".replace("{jobid: [^:/]+}", jobId).replace("{service: [^:/]+}", servicia.getName());
			
			//create job created response
			JobCreatedResponse jobResp = new JobCreatedResponse(jobId);
			String jobRespAsJson = new Gson().toJson(jobResp);
			
			// new URI throws URISyntaxException if the service name or job id makes an invalid
			// URI; the generic catch then answers 500 even though the job was already started.
			response.location(new URI(jobLocation));

			response.status(Status.CREATED).entity(jobRespAsJson);
		} catch (UnknownVersionException e) {
			logger.warn("Could not find correct version", e);
			// An unknown version answers 400, and the short error text goes into the status reason
			// phrase, not into a body.
			response = Response.status(Status.BAD_REQUEST.getStatusCode(), ErrorUtil.toStringShortest(e));	
		} catch (Exception e) {
			logger.warn("Error creating a new job: ", e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorUtil.toStringShortest(e));
		}
		return response.build();
	}

	/**
	 * Helper function to start a new job and async wait for its end.
	 * @param contextPath
	 * @param servicia
	 * @param options
	 * @param response
	 */
	public static void startNewJobAndWait(String contextPath, ServiciaApi servicia, ServiciaOptions options, AsyncResponse response) {		
		try {
			//start job and wait for a result
			ServiciaJobWaiter jobWaiter = Pub.kickstart(servicia, options);
			ServiciaJobInfo finalJobInfo = jobWaiter.waitForFinalJobInfo();
			JsonJobInfo jsonJobInfo = new JsonJobInfo(finalJobInfo.asJson());
												
			String jobUrlPattern = contextPath + "/{service: [^:/]+}/job/{jobid: [^:/]+}";
			String jobUrl = jobUrlPattern.replace("{jobid: [^:/]+}", finalJobInfo.getJobId()).replace("{service: [^:/]+}", servicia.getName());
			// The link set is built from the same template as getJobUrl, so the answer carries the
			// self, sub-resource and cancel links of the finished job.
			JsonRestLinks links = createJobLinks(jobUrl);
			jsonJobInfo.setLinks(links);
			
			//respond			
			String json = jsonJobInfo.asJson();
			response.resume(json);
		} catch(Throwable e) {
			logger.warn("Failed async:", e);
			// Any Throwable, including one from the wait, resumes the response with the exception,
			// leaving the error response to JAX-RS exception handling; without a resume the client
			// would wait indefinitely.
			response.resume(e);
		}
	}

	private static List<JSONObject> listRecentJobs(String contextPath, String serviceName, ServiciaApi servicia, int limit) throws Exception {
		List<JSONObject> infoJsons = new ArrayList<JSONObject>();
		// The service decides which jobs and how many are returned for limit; the list follows the
		// iteration order of the returned map.
		Map<String, ServiciaJobInfo> jobInfos = servicia.getJobInfos(limit);

		//create links per job
		String jobUrlPattern = contextPath + "/{service: [^:/]+}/job/{jobid: [^:/]+}";
		// Each job's JSON is wrapped, given links, serialized again and parsed into a JSONObject
		// so callers can put it into JSON arrays or DataContainers.
		jobInfos.forEach( (jobId, jobInfo) -> {
			String json = jobInfo.asJson();

			JsonJobInfo jsonJobInfo = new JsonJobInfo(json);
			String jobUrl = jobUrlPattern.replace("{jobid: [^:/]+}", jobId).replace("{service: [^:/]+}", serviceName);			
			JsonRestLinks links = createJobLinks(jobUrl);
			jsonJobInfo.setLinks(links);
			json = jsonJobInfo.asJson();
			
			JSONObject elt = new JSONObject(json);
			infoJsons.add(elt);
		});
		return infoJsons;
	}

	/** Looks the job up by id among all jobs of the service, not only the most recent ones. */
	private static ServiciaJobInfo jobInfoById(ServiciaApi servicia, String jobId) throws Exception {
		ServiciaJobApi job = servicia.getJobById(jobId);
		// A missing job maps to null, which every JobResource handler turns into 404.
		return job == null ? null : job.getJobInfo();
	}

	/**
	 * Shared by DELETE on a job and by POST or GET on its ":cancel" URL. An unknown service
	 * answers 400 and an unknown job 404; otherwise stop() is called and 200 is returned as soon
	 * as it returns.
	 */
	private static Response cancelJob(ServicesByName servicesByName, String serviceName, String jobId) throws Exception {
		ServiciaApi servicia = servicesByName.getServiceByName(serviceName);				
		if (servicia == null) {
			return Response.status(Status.BAD_REQUEST).entity("Service '" + serviceName + "' not found").build();
		}

		ServiciaJobApi job = servicia.getJobById(jobId);
		if (job == null) {
			String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, servicia.getName());
			return Response.status(Status.NOT_FOUND).entity(msg).build();
		}

		job.stop();

		return Response.status(Status.OK).entity("Requested cancel of job " + jobId).build();
	}

	/**
	 * GET /registry lists each registered service with its versions, manpages and self link.
	 */
	@Path(value = "/registry")
	public static class ServiceRegistryResource {
		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}

		@GET
		@Produces(MediaType.APPLICATION_JSON)
		public Response listAvailableServices() {
			List<DataContainer> serviceEntries = new ArrayList<>();
			for(ServiciaApi s : servicesByName.getServices()) {
				List<DataContainer> versions = new ArrayList<>();
				MutableDataContainer serviceDescr = DataContainer.create();
				serviceDescr.put("service", s.getName());

				//one entry per version with its manpage
				servicesByName.getManpagesForService(s.getName()).forEach((version, manpage) -> {
					DataContainer versionContainer = DataContainer.create().put("version", version).put("manpage", manpage.asContainer());
					versions.add(versionContainer);
				});
				serviceDescr.put("versions", versions);

				//create links
				String absCtxtPath = getAbsContextPath(servletRequest);
				String relPath = "/{service: [^:/]+}".replace("{service: [^:/]+}", s.getName());
				String serviceEndpoint = absCtxtPath + relPath;
				JsonRestLinks serviceLinks = createServiceLinks(serviceEndpoint);
				serviceDescr.put("_links", serviceLinks.asDataContainer());

				serviceEntries.add(serviceDescr);
			}

			//respond
			DataContainer services = DataContainer.withData(new Object[] {"services", serviceEntries});
			return Response.ok(services.asJson()).build();
		}
	}

	/**
	 * Root resource: POST starts a job for the service named in the JSON body, POST "/:wait"
	 * starts one and answers when it ends, and GET lists recent jobs of every service.
	 */
	@Path(value = "/")
	public static class ServiceContainerResource {
		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}

		@POST
		@Consumes(MediaType.APPLICATION_JSON)
		public Response startNewJob(String jsonAsString) {
			// The root path has no service segment, so the name must come from the options; a
			// missing name answers 400 and an unknown one 404.
			ServiciaOptions options = ServiciaOptions.fromJson(jsonAsString, ServiciaOptions.NO_CUSTOM_OPTIONS);

			logger.debug("start(options={})", options);

			//get service
			String serviceName = options.getService();
			if(serviceName==null) {
				return Response.status(Status.BAD_REQUEST).entity("Service name not set").build();
			}
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				return Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build();
			}

			//create new job  
			return ServiciaJaxrsGlass.startNewJob(getAbsContextPath(servletRequest), servicia, options);
		}
		
		@POST
		@Path(value = "/:wait")
		@Consumes({MediaType.APPLICATION_JSON})
		public void startNewJobAndWait(@PathParam("service") String serviceName, String optionsAsJson, @Suspended AsyncResponse response) {			
			ServiciaOptions options = new JsonServiciaOptions(optionsAsJson, ServiciaOptions.NO_CUSTOM_OPTIONS);
			logger.debug("startNewJobAndWait(options={}), service={}", options, serviceName);
			
			//get service
			if(serviceName==null) {
				serviceName = options.getService();
			}			
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				// The response is suspended, so errors must be delivered through resume rather
				// than returned.
				response.resume(Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build());
				return;
			}
			
			//create new job and wait
			ServiciaJaxrsGlass.startNewJobAndWait(getAbsContextPath(servletRequest), servicia, options, response); 				    		     
		}
		
		@GET
		@Produces(MediaType.APPLICATION_JSON)
		public Response listJobsOfAllServices(@QueryParam("limit") Integer limit) {
			MutableDataContainer recentJobsResult = DataContainer.create();
			List<DataContainer> jobsList = new ArrayList<>();
			servicesByName.getServices().forEach(service -> {					
				try {
					String contextPath = getAbsContextPath(servletRequest);
					List<JSONObject> recentOfService = listRecentJobs(contextPath, service.getName(), service, limit == null ? ServiciaApi.DEFAULT_JOB_INFO_LIMIT : limit);
					
					for(JSONObject elt : recentOfService) {
						DataContainer jobsOfService = DataContainer.createFrom(elt.toString());
						jobsList.add(jobsOfService);
					}					
				} catch (Exception e) {
					// A service whose listing fails is logged and skipped, and the other services'
					// jobs are still returned with 200.
					logger.warn("Failed to get joblist: ", e);					
				}				
			});
			
			recentJobsResult.put("jobs", jobsList);
			return Response.ok(recentJobsResult.asJson()).build();
		}
	}
	
	/**
	 * The service regex excludes ':', so "/echo:wait" cannot match ServiciaResource's "/{service}"
	 * template and is routed here, with the name split off before ":wait".
	 */
	@Path(value = "/{service: [^:/]+}:wait")
	public static class WaitingServiciaResource {
		private final static Logger logger = LoggerFactory.getLogger(WaitingServiciaResource.class);
		
		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}
		
		@POST
		@Consumes({MediaType.APPLICATION_JSON})
		@Produces(MediaType.APPLICATION_JSON)
		public void startNewJobAndWait(@PathParam("service") String serviceName, String optionsAsJson, @Suspended AsyncResponse response) {
			// Here the service comes from the path; the options are consulted only if the path
			// parameter were missing.
			ServiciaOptions options = new JsonServiciaOptions(optionsAsJson, ServiciaOptions.NO_CUSTOM_OPTIONS);
			logger.debug("startNewJobAndWait(options={}), service={}", options, serviceName);
			
			//get service
			if(serviceName==null) {
				serviceName = options.getService();
			}			
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				response.resume(Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build());
				return;
			}
			
			//create new job
			ServiciaJaxrsGlass.startNewJobAndWait(getAbsContextPath(servletRequest), servicia, options, response);			
		}
	}
	
	/**
	 * POST starts a job for the service in the path and answers 201 with its location; GET lists
	 * that service's recent jobs.
	 */
	@Path(value = "/{service: [^:/]+}")
	public static class ServiciaResource {
		private final static Logger logger = LoggerFactory.getLogger(ServiciaResource.class);

		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}

		@POST
		@Consumes({MediaType.APPLICATION_JSON})		
		@Produces(MediaType.APPLICATION_JSON)
		public Response startNewJob(@PathParam("service") String serviceName, String optionsAsJson) {
			// The service is taken only from the path; a service field inside the body is not used
			// for the lookup.
			ServiciaOptions options = new JsonServiciaOptions(optionsAsJson, ServiciaOptions.NO_CUSTOM_OPTIONS);
			logger.debug("start(options={}), service={}", options, serviceName);

			//get service
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				return Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build();
			}

			//create new job  
			return ServiciaJaxrsGlass.startNewJob(getAbsContextPath(servletRequest), servicia, options);
		}

		@GET
		@Produces(MediaType.APPLICATION_JSON)
		public Response getRecentJobs(
			@PathParam("service") String serviceName,
			@QueryParam("limit") Integer limit
		) throws Exception {
			//get service
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				return Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build();
			}

			//get all jobs of service
			String contextPath = getAbsContextPath(servletRequest);
			List<JSONObject> jobInfoList = listRecentJobs(contextPath, serviceName, servicia, limit == null ? ServiciaApi.DEFAULT_JOB_INFO_LIMIT : limit);
			
			//respond
			JSONObject jobs = new JSONObject();
			// Answers {"jobs":[...]}, each element carrying its links as built in listRecentJobs.
			jobs.put("jobs", new JSONArray(jobInfoList));
			return Response.ok().entity(jobs.toString()).build();
		}

	}
		
	/**
	 * The job id regex also excludes ':', so ".../job/42:cancel" splits into job id "42" and the
	 * cancel suffix; both POST and GET cancel.
	 */
	@Path(value = "/{service: [^:/]+}/job/{jobid: [^:/]+}:cancel")
	public static class DeleteJobResource {

		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}

		@POST
		public Response stopJob(@PathParam("service") String serviceName, @PathParam("jobid") String jobId) throws Exception {
			logger.debug("stopJob(serviceName={}, jobId={})", serviceName, jobId);
			return cancelJob(servicesByName, serviceName, jobId);
		}
		
		@GET
		public Response stopJobByGet(@PathParam("service") String serviceName, @PathParam("jobid") String jobId) throws Exception {
			logger.debug("stopJob(serviceName={}, jobId={})", serviceName, jobId);
			return cancelJob(servicesByName, serviceName, jobId);
		}
	}
	

	/**
	 * Job info at the job URL, plain sub-resources for error, log, result and state, and DELETE to
	 * cancel.
	 */
	@Path(value = "/{service: [^:/]+}/job/{jobid: [^:/]+}")
	public static class JobResource {

		@Inject ServicesByName servicesByName;
		@Context HttpServletRequest servletRequest;

		public ServiciaApi getServiceByName(String name) {
			return servicesByName.getServiceByName(name);
		}

		@GET
		@Produces({MediaType.APPLICATION_JSON})
		public Response getJobInfo(
				@PathParam("service") String serviceName, 
				@PathParam("jobid") String jobId
		) throws Exception {
			logger.debug("getJobInfo(), jobId={}", jobId);

			//get service
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				return Response.status(Status.NOT_FOUND).entity("Service '" + serviceName + "' not found").build();
			}

			//get job info
			ServiciaJobInfo jobInfo = jobInfoById(servicia, jobId);
			if (jobInfo == null) {
				String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, serviceName);
				return Response.status(Status.NOT_FOUND).entity(msg).build();
			}

			//create links
			String jobPath = getAbsFullPath(servletRequest);
			JsonRestLinks links = createJobLinks(jobPath);

			//respond
			String json = jobInfo.asJson();			
			JsonJobInfo restJobInfo = new JsonJobInfo(json);
			restJobInfo.setLinks(links);
			json = restJobInfo.asJson();
			return Response.ok(json).type(MediaType.APPLICATION_JSON).build();
		}

		@GET
		@Path("/error")
		@Produces({MediaType.TEXT_PLAIN})
		public Response getJobErrorMsg(@PathParam("service") String serviceName, @PathParam("jobid") String jobId)
				throws Exception {
			logger.debug("getJobErrorMsg(), jobId={}", jobId);
			ServiciaApi serviciaApi = getServiceByName(serviceName);
			if (serviciaApi == null) {
				// Unlike the other handlers, this message has no quotes and no space after
				// "Service".
				return Response.status(Status.NOT_FOUND).entity("Service" + serviceName + " not found").build();
			}

			ServiciaJobInfo jobInfo = jobInfoById(serviciaApi, jobId);
			if (jobInfo == null) {
				String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, serviceName);
				return Response.status(Status.NOT_FOUND).entity(msg).build();
			}

			// A job without an error message answers 200 with an empty body, not 404.
			String msg = jobInfo.getErrorMsg();
			if(msg==null)
				msg = "";
			return Response.ok(msg).type(MediaType.TEXT_PLAIN).build();
		}

		@GET
		@Path("/result")
		@Produces({MediaType.APPLICATION_JSON})
		public Response getJobResult(@PathParam("service") String serviceName, @PathParam("jobid") String jobId) throws Exception {
			logger.debug("getJobResult(serviceName={}, jobId={})", serviceName, jobId);

			//get service
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				// An unknown service answers 400 here, as in the log and state handlers, while
				// getJobInfo and getJobErrorMsg answer 404.
				return Response.status(Status.BAD_REQUEST).entity("Service '" + serviceName + "' not found").build();
			}

			//get job info
			ServiciaJobInfo jobInfo = jobInfoById(servicia, jobId);		
			if (jobInfo == null) {
				String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, serviceName);
				return Response.status(Status.NOT_FOUND).entity(msg).build();
			}

			//respond
			String json = jobInfo.getResult().asJson();
			return Response.ok(json).type(MediaType.APPLICATION_JSON).build();
		}

		@GET
		@Path("/log")
		@Produces({MediaType.TEXT_PLAIN})
		public Response getJobLog(@PathParam("service") String serviceName, @PathParam("jobid") String jobId, @QueryParam("limit") Integer limit) throws Exception {
			logger.debug("getJobLog(serviceName={}, jobId={})", serviceName, jobId);

			//get service
			ServiciaApi servicia = getServiceByName(serviceName);		
			if (servicia == null) {
				return Response.status(Status.BAD_REQUEST).entity("Service '" + serviceName + "' not found").build();
			}

			//get job info
			ServiciaJobInfo jobInfo = jobInfoById(servicia, jobId);
			if (jobInfo == null) {
				String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, serviceName);
				return Response.status(Status.NOT_FOUND).entity(msg).build();
			}

			//get log
			if(limit==null)
				limit = Integer.MAX_VALUE;
			List<String> logs = jobInfo.getLog(limit);
			// The log entries are joined into one plain text body by ServiciaJobLog.
			String asText = ServiciaJobLog.getLogMessagesAsText(logs);
			
			//respond
			return Response.ok(asText).type(MediaType.TEXT_PLAIN).build();
		}

		@GET
		@Path("/state")
		@Produces({MediaType.TEXT_PLAIN})
		public Response getJobState(@PathParam("service") String serviceName, @PathParam("jobid") String jobId) throws Exception {
			logger.debug("getJobState(serviceName={}, jobId={})", serviceName, jobId);

			//get service
			ServiciaApi servicia = getServiceByName(serviceName);				
			if (servicia == null) {
				return Response.status(Status.BAD_REQUEST).entity("Service '" + serviceName + "' not found").build();
			}

			//get job info
			ServiciaJobInfo jobInfo = jobInfoById(servicia, jobId);
			if (jobInfo == null) {
				String msg = StringUtil.format("Job id '{}' not found for service '{}'", jobId, serviceName);
				return Response.status(Status.NOT_FOUND).entity(msg).build();
			}

			//respond
			JobState jobState = jobInfo.getState();			
			// Answers the state's string value as plain text, not as JSON.
			return Response.ok(jobState.getValue()).type(MediaType.TEXT_PLAIN).build();
		}

		@DELETE
		public Response stopJob(@PathParam("service") String serviceName, @PathParam("jobid") String jobId) throws Exception {
			// DELETE on the job URL is the same operation as the ":cancel" endpoints.
			logger.debug("cancelJob(serviceName={}, jobId={})", serviceName, jobId);
			return cancelJob(servicesByName, serviceName, jobId);
		}

	}

	public static class ServicesByName extends DefaultServiciaContainer {

		public ServicesByName(List<ServiciaApi> services) {
			services.forEach(this::addService);
		}
	}

	/**
	 * Only this instance is bound into Jersey, so services added or removed later through this
	 * object are seen by later requests.
	 */
	private final ServicesByName servicesByName;
	
	/**
	 * Static, so setting it affects link generation for every instance in the JVM, not just this
	 * one.
	 */
	@SuppressWarnings("squid:S2386")
	private static String appBaseUrl;

	public ServiciaJaxrsGlass(ServiciaApi ... serviciaApis) {
		// Varargs entry point that delegates to the list constructor after Easy.nullToEmpty.
		this(Easy.nullToEmpty(serviciaApis));
	}

	public ServiciaJaxrsGlass(List<ServiciaApi> serviciaApis) {
		this.servicesByName = new ServicesByName(serviciaApis);
	}

	public ServicesByName getServicesByName() {
		return servicesByName;
	}
	
	public static String getAppBaseUrl() {
		return appBaseUrl;
	}

	public static void setAppBaseUrl(String appBaseUrl) {
		ServiciaJaxrsGlass.appBaseUrl = appBaseUrl;
	}

	/**
	 * Binds {@link ServiciaJaxrsGlass#getServicesByName()} to {@link ServicesByName}.
	 */
	public class ServiciaBinder extends AbstractBinder {
		@Override
		protected void configure() {
			// Binds this instance's container, so each resource instance's @Inject ServicesByName
			// field receives it; the class is an inner class so it can reach the enclosing object.
			bind(getServicesByName()).to(ServicesByName.class);
		}
	}

	/**
	 * Adds a service.
	 * 
	 * @param service
	 */
	@Override
	public ServiciaJaxrsGlass addService(ServiciaApi service) {
		this.servicesByName.addService(service);
		return this;
	}

	public void removeService(String name) {
		this.servicesByName.removeService(name);
	}

	public ServiciaApi getServiceByName(String name) {
		return this.servicesByName.getServiceByName(name);
	}

	/**
	 * The registered {@link ServiciaApi}s.
	 */
	@Override
	public List<ServiciaApi> getServices() {		
		return this.servicesByName.getServices();
	}

	/**
	 * Returns the manpages of the specified {@link ServiciaApi} by version.
	 * @param name The service name.
	 */
	public Map<String, ServiciaDef.Manpage> getManpagesForService(String name) {
		return this.servicesByName.getManpagesForService(name);
	}

	public List<String> getAvailableVersionsForService(String name) {
		return this.servicesByName.getAvailableVersionsForService(name);
	}
	
	/**
	 * Creates a new jax-rs container and registers the {@link ServiciaJaxrsGlass}'s stuff to it which is needed
	 * to serve as a servlet.
	 */
	public javax.servlet.Servlet getAsServlet() {
		// Resources are registered as classes, so Jersey creates them per request and fills their
		// injected container and @Context request fields; the binder is required or the @Inject
		// fields cannot be satisfied.
		ResourceConfig rc = new ResourceConfig(
				ServiceRegistryResource.class, 
				ServiceContainerResource.class, 
				ServiciaResource.class, 
				WaitingServiciaResource.class, 
				JobResource.class, 
				DeleteJobResource.class		
			)
			.register(new ServiciaBinder());

		return new ServletContainer(rc);
	}

	public Server startServer(String path, int portNr) throws Exception {

		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(portNr);

		javax.servlet.Servlet serviciaServlet = getAsServlet();

		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(path);
		handler.addServlet(new ServletHolder(serviciaServlet), "/*");
		server.setHandler(handler);

		// start() returns once Jetty is running; the caller owns the returned server and must stop
		// it.
		server.start();
		return server;
	}

	public void startAndWait(String path, int portNr) throws Exception {
		Server server = startServer(path, portNr);		
		// join blocks the calling thread until the server stops.
		server.join();
	}


	/**
	 * Starts an example service on port 10033.
	 * 
	 * @param args
	 *            not used
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Trace level for this package makes getHostWithPort log every request header.
		LogbackUtil.LogbackConfig logbackCfg = new LogbackUtil.LogbackConfig()
				.pattern("%-44(%d{yyyy-MM-dd}|%d{HH:mm:ss}|%-30.30logger{0}) %-30([%thread]) %msg\n")
				.logger("de.dfki.sds.servicia", Level.TRACE)
				.rootLoggerLevel(Level.INFO);
		LogbackUtil.setupLogback(logbackCfg);
		
		
		// create example service
		ServiciaApi servicia = Pub.localPlainServicia("example", (ServiciaOptions options) -> {			
			return new JsonDataContainer()
				.put("result", "blah");
		});

		String path = "/servicia/*";
		// Three services are registered, served on port 10033 under the context path given above;
		// startAndWait blocks main until the server stops.
		ServiciaJaxrsGlass jaxrsGlass = new ServiciaJaxrsGlass( servicia, ServiciaEchoBot.SERVICE, FolderCopyService.SERVICE );
		jaxrsGlass.startAndWait(path, 10033);
	}
}
