package de.dfki.sds.servicia.api;

import java.util.Map;

/**
 * A service: starts jobs and finds them again, in process or remote.
 */
public interface ServiciaApi {

	/** How many job infos {@link #getJobInfos()} asks for. */
	int DEFAULT_JOB_INFO_LIMIT = 30;

	String getName();

	ServiciaJobApi startNewJob(ServiciaOptions options) throws Exception;

	Map<String, ServiciaJobInfo> getJobInfos(int limit) throws Exception;

	ServiciaJobApi getJobById(String jobId) throws Exception;

	default Map<String, ServiciaJobInfo> getJobInfos() throws Exception {
		return getJobInfos(DEFAULT_JOB_INFO_LIMIT);
	}

	/**
	 * Creates a job without starting it; only in-process services can.
	 */
	default RunnableServiciaJobApi createNewJob(ServiciaOptions options) throws Exception {
		throw new UnsupportedOperationException("createNewJob is not supported by " + getClass().getSimpleName());
	}
}
