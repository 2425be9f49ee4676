/*
 * Bridges slf4j calls into a ServiciaLogger. LegacyAbstractLogger normalises every overload into
 * handleNormalizedLoggingCall, which forwards the message and arguments by level and then logs any
 * throwable on its own.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.sds.servicia.api.ServiciaLogger;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/**
 * An slf4j Logger that writes into a job's {@link ServiciaLogger}; every level is enabled, the
 * job logger decides.
 */
public class Slf4jLoggerAdapter extends LegacyAbstractLogger {

	private static final long serialVersionUID = 1L;

	/**
	 * ServiciaLogger does not extend Serializable, so the field is kept out of the serialised
	 * form.
	 */
	private final transient ServiciaLogger serviciaLogger;

	public Slf4jLoggerAdapter(ServiciaLogger serviciaLogger) {
		this.serviciaLogger = serviciaLogger;
		// name is the inherited slf4j field that getName() returns.
		this.name = "servicia-job";
	}

	@Override
	public boolean isTraceEnabled() {
		return true;
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	protected String getFullyQualifiedCallerName() {
		return null;
	}

	@Override
	protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable throwable) {
		// A call without arguments may pass null; an empty array keeps the varargs calls below
		// well-formed.
		Object[] arguments = args == null ? new Object[0] : args;
		switch (level) {
			case TRACE -> serviciaLogger.trace(msg, arguments);
			case DEBUG -> serviciaLogger.debug(msg, arguments);
			case INFO -> serviciaLogger.info(msg, arguments);
			case WARN -> serviciaLogger.warn(msg, arguments);
			case ERROR -> serviciaLogger.error(msg, arguments);
		}
		// The throwable goes out as a separate error entry, even when the message itself was
		// logged at trace or info.
		if (throwable != null) {
			serviciaLogger.error(throwable);
		}
	}
}
