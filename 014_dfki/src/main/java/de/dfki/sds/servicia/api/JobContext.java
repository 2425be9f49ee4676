package de.dfki.sds.servicia.api;

/**
 * What a service function sees of its job: options, logger, progress, stop requests and state.
 */
public interface JobContext {

	String getJobId();

	ServiciaOptions getOptions();

	ServiciaLogger getLogger();

	boolean isStopRequested();

	void markAsStopped();

	void setProgress(double progress);

	void setCurrentResult(DataContainer result);

	void setErrorMsg(String msg);

	void setState(JobState state);

	ServiciaDef.Manpage getManpage();

	String getVersion();

	/** The function stopped on its own or on request. */
	default void stopped() {
		markAsStopped();
	}

	/** Progress as done of total; a total of 0 or less leaves it unchanged. */
	default void setProgress(long done, long total) {
		if (total > 0) {
			setProgress((double) done / total);
		}
	}
}
