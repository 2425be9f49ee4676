/*
 * Holds the pause between polls in milliseconds, because the value is passed directly to
 * Thread.sleep. It defaults to DEFAULT_POLL_SLEEP, 1000 ms.
 */
package de.dfki.sds.servicia.waiter;

import java.time.Duration;

public class WaiterOptions {
	public static final Duration DEFAULT_POLL_SLEEP = Duration.ofSeconds(1);
	private long sleepBetweenPolls;
	
	public WaiterOptions() {
		this.sleepBetweenPolls = DEFAULT_POLL_SLEEP.toMillis();
	}
	
	public long getSleepBetweenPolls() {
		return sleepBetweenPolls;
	}
	public void setSleepBetweenPolls(long sleepBetweenPolls) {
		this.sleepBetweenPolls = sleepBetweenPolls;
	}
	@Override
	public String toString() {
		return String.format("WaiterOptions [sleepBetweenPolls=%s]", sleepBetweenPolls);
	}
}
