package de.dfki.commons.thread;

/**
 * A thread that sleeps waitMillis, then runs the runnable once. An interrupt while waiting ends it
 * without running.
 */
public class WaitAndRunThread extends Thread {

	protected final Runnable run;
	protected final long waitMillis;

	public WaitAndRunThread(Runnable run, String name, long waitMillis) {
		super(name);
		this.run = run;
		this.waitMillis = waitMillis;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(waitMillis);
		} catch (InterruptedException e) {
			return;
		}
		run.run();
	}
}
