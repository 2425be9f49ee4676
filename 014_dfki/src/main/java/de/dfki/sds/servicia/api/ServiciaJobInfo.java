package de.dfki.sds.servicia.api;

import java.util.List;

/**
 * A snapshot of a job: id, options, state, progress, log, result and dates.
 */
public interface ServiciaJobInfo {

	String getJobId();

	ServiciaOptions getOptions();

	String getErrorMsg();

	List<String> getLog(int lastN);

	String getFullLog();

	JobState getState();

	DataContainer getResult();

	double getProgress();

	String getStartDate();

	String getEndEndDate();

	String asJson();

	String asPrettyJson();
}
