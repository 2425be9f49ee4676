/*
 * Per-job logging surface: one method per level with slf4j "{}" placeholders, an error overload
 * for a Throwable, asSlf4j for slf4j code, and hooks for a job's stop and finish.
 */
package de.dfki.sds.servicia.api;

import org.slf4j.Logger;

/**
 * A job's logger; lines use slf4j's "{}" placeholders.
 */
public interface ServiciaLogger {

	void info(String singleLine, Object... args);

	void debug(String singleLine, Object... args);

	void trace(String singleLine, Object... args);

	void warn(String singleLine, Object... args);

	void error(String singleLine, Object... args);

	void error(Throwable ex);

	Logger asSlf4j();

	void logJobStopped();

	void logJobFinished();
}
