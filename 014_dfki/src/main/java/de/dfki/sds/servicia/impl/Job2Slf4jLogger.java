/*
 * Logs job messages both into the job's own log and into an SLF4J logger, prefixing the SLF4J
 * lines with the job id. Each level checks the SLF4J logger first, so a message at a disabled
 * level is recorded in neither place.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;

import org.slf4j.Logger;

public class Job2Slf4jLogger extends JobLogger {

	private Logger logger;

	public Job2Slf4jLogger(Logger logger, MutableServiciaJobInfo jobInfo) {
		super(jobInfo);
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	@Override
	public void info(String singleLine, Object... args) {
		if (getLogger().isInfoEnabled()) {
			super.info(singleLine, args);
			singleLine = withJobId(singleLine);
			getLogger().info(singleLine, args);
		}
	}

	private String withJobId(String singleLine) {
		// Prepends to the pattern only, and SLF4J still substitutes the args, so job id 7 with
		// pattern x={} gives 7: x={}.
		singleLine = getJobInfo().getJobId() + ": " + singleLine; // wird immer vorne angemacht
		return singleLine;
	}

	@Override
	public void debug(String singleLine, Object... args) {

		if (getLogger().isDebugEnabled()) {
			super.debug(singleLine, args);

			singleLine = withJobId(singleLine);

			getLogger().debug(singleLine, args);
		}
	}

	@Override
	public void trace(String singleLine, Object... args) {

		if (getLogger().isTraceEnabled()) {
			super.trace(singleLine, args);

			singleLine = withJobId(singleLine);

			getLogger().trace(singleLine, args);
		}
	}

	@Override
	public void warn(String singleLine, Object... args) {

		if (getLogger().isWarnEnabled()) {
			super.warn(singleLine, args);

			singleLine = withJobId(singleLine);

			getLogger().warn(singleLine, args);
		}
	}

	@Override
	public void error(String singleLine, Object... args) {

		if (getLogger().isErrorEnabled()) {
			super.error(singleLine, args);

			singleLine = withJobId(singleLine);

			getLogger().error(singleLine, args);
		}
	}

	@Override
	public void error(Throwable ex) {
		// Dispatches to the overridden error method, so the short exception text reaches both
		// targets.
		error("{}", ErrorUtil.toStringShort(ex));
	}

	@Override
	public Logger asSlf4j() {
		return new Slf4jLoggerAdapter(this);
	}
	
	@Override
	public void logJobStopped() {
		// super.logJobStopped calls info, which dispatches to this class's override, so SLF4J
		// receives that line with the job id and then this second line as well.
		super.logJobStopped();
		getLogger().info("Job {}  has been stopped", getJobInfo().getJobId());
	}
	
	@Override
	public void logJobFinished() {
		super.logJobFinished();
		getLogger().info("Job {} has finished", getJobInfo().getJobId()); // ja, das doppelt
	}

}
