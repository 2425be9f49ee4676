/*
 * Collects string templates for the REST paths of services and jobs: braces mark a path parameter,
 * and a colon suffix such as ":reset" or ":cancel" names an action.
 */
package de.dfki.sds.servicia.rest;

public interface ServiciaRest {

	static interface Path {

		static interface ServiceContainer {
		}

		static interface Service {
			/**
			 * The qualified forward reference is allowed because SERVICE_NAME is a constant, so
			 * this is "{service}".
			 */
			String SERVICE_NAME_PATTERN = "{" + Service.SERVICE_NAME + "}";
			String SERVICE_NAME = "service";

			String START = "";

			String BASE_PATTERN = "/" + SERVICE_NAME_PATTERN;

			String RESET = ":reset";
		}

		static interface Job {
			/**
			 * The regex excludes ':' and '/', so in "/ocr/job/42:cancel" the id matched is "42".
			 * Job BASE_PATTERN expands to "/{service}/job/{jobid: [^:/]+}".
			 */
			String JOB_ID_PATTERN = "{" + Job.JOB_ID + ": [^:/]+}";
			String JOB_ID = "jobid";

			String FALLBACK_BASE_PATTERN = "/" + JOB_ID_PATTERN;
			String BASE_PATTERN = Service.BASE_PATTERN + "/job" + ServiciaRest.Path.Job.FALLBACK_BASE_PATTERN;

			String STOP = BASE_PATTERN + ":cancel";
			String INFO = "";
			String RESULT = "/result";
			String ERROR = "/error";
			String LOG = "/log";
			String STATE = "/state";
		}
	}

}
