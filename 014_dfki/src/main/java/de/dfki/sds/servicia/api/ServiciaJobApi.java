/*
 * Handle on one job of a service; the defaults derive the state from getJobInfo and the full log
 * from getLog.
 */
package de.dfki.sds.servicia.api;

import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.util.List;

/**
 * One job of a service.
 */
public interface ServiciaJobApi {

	String getJobId();

	void stop() throws Exception;

	String getErrorMsg() throws Exception;

	ServiciaJobInfo getJobInfo();

	List<String> getLog(int limit) throws Exception;

	DataContainer getResult() throws Exception;

	ServiciaJobWaiter getWaiter();

	default JobState getState() {
		return getJobInfo().getState();
	}

	default String getFullLog() throws Exception {
		// Integer.MAX_VALUE asks for every line, and the lines are joined with newlines.
		return ServiciaJobLog.getLogMessagesAsText(getLog(Integer.MAX_VALUE));
	}
}
