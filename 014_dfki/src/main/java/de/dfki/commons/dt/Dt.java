/*
 * A stop watch whose clock starts when start() builds it; millis() gives elapsed wall-clock
 * milliseconds, and formattedMillis() and toString() render them through DurationFormat.
 */
package de.dfki.commons.dt;

import de.dfki.commons.util.DurationFormat;

/**
 * A started stop watch: the time passed since {@link #start()}.
 */
public class Dt {

	private final long startMillis;

	private Dt() {
		this.startMillis = System.currentTimeMillis();
	}

	public static Dt start() {
		return new Dt();
	}

	public long millis() {
		// Uses the wall clock, so a change of the system time during a measurement changes the
		// result.
		return System.currentTimeMillis() - startMillis;
	}

	public String formattedMillis() {
		return DurationFormat.formatMillis(millis());
	}

	@Override
	public String toString() {
		return formattedMillis();
	}
}
