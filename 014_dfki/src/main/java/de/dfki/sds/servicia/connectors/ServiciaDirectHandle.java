/*
 * Deprecated ServiciaHandle that forwards the name lookup and job start straight to a wrapped
 * ServiciaApi.
 */
package de.dfki.sds.servicia.connectors;

import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.Map;

@Deprecated
public class ServiciaDirectHandle implements ServiciaHandle {
	
	private ServiciaApi serviciaApi;
	
	public ServiciaDirectHandle(ServiciaApi serviciaApi) {
		this.serviciaApi = serviciaApi;
	}

	@Override
	public String getName() {
		return serviciaApi.getName();
	}

	@Override
	public ServiciaJobApi startNewJob(ServiciaOptions options) throws Exception {
		// Returns the job the wrapped service creates as is; no waiter or polling is added here.
		return serviciaApi.startNewJob(options);
	}

	@Override
	public ServiciaJobApi getJobById(String jobId) throws Exception {
		return null; // todo
	}

	@Override
	public Map<String, ServiciaJobInfo> getJobInfos(int limit) throws Exception {
		return null; // todo
	}

}
