package de.dfki.commons.thread;

/**
 * A thread that sleeps waitMillis and runs the runnable, again and again until it is interrupted.
 */
public class WaitAndRepeatThread extends WaitAndRunThread {

	public WaitAndRepeatThread(Runnable run, String name, long waitMillis) {
		super(run, name, waitMillis);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				return;
			}
			run.run();
		}
	}
}
