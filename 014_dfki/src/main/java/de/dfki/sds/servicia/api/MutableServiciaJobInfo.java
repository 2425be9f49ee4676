/*
 * Setters that let the owner of a job update what ServiciaJobInfo exposes: id, options, state,
 * progress, result, log lines, error message, and start and end dates.
 */
package de.dfki.sds.servicia.api;

public interface MutableServiciaJobInfo extends ServiciaJobInfo {

	void setJobId(String id);

	void setOptions(ServiciaOptions options);

	void setErrorMsg(String msg);

	void setLog(ServiciaJobLog log);

	void addLog(String singleLine);

	void setState(JobState state);

	void setProgress(double progress);

	void setResult(DataContainer result);

	void setStartDate(String isoDate);

	void setEndEndDate(String isoDate);
}
