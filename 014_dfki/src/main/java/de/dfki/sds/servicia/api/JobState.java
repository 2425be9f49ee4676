/*
 * Value type for job states compared by their name string, so new JobState("RUNNING") equals
 * RUNNING. Five constants cover the life cycle, and the is-methods test against them.
 */
package de.dfki.sds.servicia.api;

import java.util.Objects;

/**
 * The state of a job, by its name: PENDING, RUNNING, then COMPLETED, CANCELLED or FAILED.
 */
public class JobState {

	public static final JobState PENDING = new JobState("PENDING");
	public static final JobState RUNNING = new JobState("RUNNING");
	public static final JobState COMPLETED = new JobState("COMPLETED");
	public static final JobState CANCELLED = new JobState("CANCELLED");
	public static final JobState FAILED = new JobState("FAILED");

	private final String value;

	public JobState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isFinished() {
		// COMPLETED, CANCELLED and FAILED are the end states; PENDING, RUNNING or any other name
		// counts as unfinished.
		return equals(COMPLETED) || equals(CANCELLED) || equals(FAILED);
	}

	public boolean isFailed() {
		return equals(FAILED);
	}

	public boolean isWaiting() {
		return equals(PENDING);
	}

	public boolean isRunning() {
		return equals(RUNNING);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Two states with null values are equal here, which matches hashCode on a null value.
		return obj instanceof JobState other && Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return value;
	}
}
