/*
 * Records every message, whatever its level, as a formatted line in the job info's log, with no
 * level filtering here. Each level method funnels into log, and the job lifecycle notices go
 * through info, so subclasses that override info also receive them.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.commons.date.DateUtil;
import de.dfki.commons.error.ErrorUtil;
import de.dfki.commons.string.StringUtil;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaLogger;

import java.time.Instant;

import org.slf4j.Logger;

public class JobLogger implements ServiciaLogger {
	
	private MutableServiciaJobInfo jobInfo;
	
	public JobLogger(MutableServiciaJobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}
	
	public MutableServiciaJobInfo getJobInfo() {
		return jobInfo;
	}
	
	@Override
	public Logger asSlf4j() {
		return new Slf4jLoggerAdapter(this);
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	protected void log(String level, String line, Object ... args) {
		// The level tags are all five characters wide, with INFO and WARN padded, giving lines
		// like timestamp | INFO  | text with aligned columns.
		String timestamp = DateUtil.millisToYYYYMMDD_HHMMSS(Instant.now().toEpochMilli());
		String msg = StringUtil.format(line, args);
		msg = timestamp+" | "+level+" | "+msg;
		// Appends to the shared job info, and JobLogger keeps no messages of its own.
		getJobInfo().addLog(msg);
	}
	
	
	@Override
	public void info(String singleLine, Object ... args) {
		log("INFO ", singleLine, args);
	}
	@Override
	public void debug(String singleLine, Object ... args) {
		log("DEBUG", singleLine, args);
	}
	@Override
	public void trace(String singleLine, Object ... args) {
		log("TRACE", singleLine, args);
	}
	@Override
	public void warn(String singleLine, Object ... args) {
		log("WARN ", singleLine, args);
	}
	@Override
	public void error(String singleLine, Object ... args) {
		log("ERROR", singleLine, args);
	}
	@Override
	public void error(Throwable ex) {
		// Routed through error(String, Object...), so subclass overrides of that method also see
		// exceptions.
		error("{}", ErrorUtil.toStringShort(ex));
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void logJobStopped() {
		info("Job has been stopped/cancelled");
	}
	
	@Override
	public void logJobFinished() {
		info("Job has finished");
	}

}
