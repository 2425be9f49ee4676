/*
 * Polls one job on its own thread until the job's state reports finished or the waiter is
 * interrupted. Each poll is stored in currentJobInfo, and finalJobInfoFuture is completed at the
 * end. The thread starts lazily on the first call to any getter or wait method, through
 * startIfNotRunning. The non-blocking getters return the latest poll while polling goes on, and
 * the wait methods block on the future.
 */
package de.dfki.sds.servicia.waiter;

import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiciaDefaultWaiter implements ServiciaJobWaiter {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiciaDefaultWaiter.class);
	
	private ServiciaJobApi job;
	private volatile boolean running;
	private volatile boolean finished;
	
	private final Thread pollingThread;
	private WaiterOptions waiterOptions;

	private volatile ServiciaJobInfo currentJobInfo;
	
	protected CompletableFuture<ServiciaJobInfo> finalJobInfoFuture;
	
	
	public ServiciaDefaultWaiter(ServiciaJobApi job) {
		this.job = job;
		setRunning(false);
		setFinished(false);
		this.finalJobInfoFuture = new CompletableFuture<>();
		this.pollingThread = new Thread(this::run, "Job " + job.getJobId());
		this.waiterOptions = new WaiterOptions();
	}

	public ServiciaJobApi getJob() {
		return job;
	}
	
	@Override
	public ServiciaJobInfo getCurrentJobInfo() {
		startIfNotRunning();
		return currentJobInfo;
	}
	
	public void setCurrentJobInfo(ServiciaJobInfo currentJobInfo) {
		this.currentJobInfo = currentJobInfo;
	}
	
	protected Thread getPollingThread() {
		return pollingThread;
	}
	
	@Override
	public WaiterOptions getWaiterOptions() {
		return waiterOptions;
	}

	public boolean isRunning() {
		return running;
	}
	
	private void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}
	
	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Synchronized so that two callers racing for the first start cannot both call start.
	 */
	protected synchronized void startIfNotRunning() {
		// Both flags are checked because a Thread can be started only once. After run ends,
		// finished stays true, so a later call does nothing.
		if (!isRunning() && !isFinished()) {
			setRunning(true);
			getPollingThread().start();
		}
	}
	
	private boolean isInterrupted() {
		return getPollingThread().isInterrupted();
	}
	
	public void run() {
		// reset
		setCurrentJobInfo(null);
		setRunning(true);
		try {
			// poll the job state until it is finished or the waiter gets interrupted
			while (!isInterrupted() && !isFinished()) {
				try {
					// The sleep comes before the first poll, so with the default 1000 ms the first
					// job info arrives after about one second.
					Thread.sleep(getWaiterOptions().getSleepBetweenPolls());
				} catch (InterruptedException ie) {
					// ignore here, just leave
					break;
				}
				
				setCurrentJobInfo(getJob().getJobInfo());
				// Inside run the running flag is already true, so the startIfNotRunning in
				// getCurrentJobInfo does nothing here.
				setFinished(getCurrentJobInfo().getState().isFinished());
			}
			if (isInterrupted()) {
				logger.info("Waiter stopped waiting (has been interrupted)");
				setFinished(true);
			}

			// The future is still pending here, so getFinalJobInfo returns the last polled info.
			// If the waiter was interrupted before any poll, that info is null and the future
			// completes with null.
			this.finalJobInfoFuture.complete(getFinalJobInfo());
		} catch (RuntimeException e) {
			// A failed poll ends the wait with its exception, so waitForFinalJobInfo does not block.
			this.finalJobInfoFuture.completeExceptionally(e);
		} finally {
			setFinished(true);
			setRunning(false);
		}
	}

	@Override
	public ServiciaJobInfo getFinalJobInfo() {
		startIfNotRunning();
		if (!this.finalJobInfoFuture.isDone() && getCurrentJobInfo() != null) {
			return getCurrentJobInfo();
		} else {
			return this.finalJobInfoFuture.getNow(null); // note: no blocking, so just maybe 'null' at this point
		}
	}
	
	@Override
	public DataContainer getFinalResult() {
		startIfNotRunning();
		if (getFinalJobInfo() != null) {
			return getFinalJobInfo().getResult();
		} else {
			return null;
		}
	}

	@Override
	public ServiciaJobInfo waitForFinalJobInfo() {
		startIfNotRunning();
		// join rethrows a failed poll wrapped in a CompletionException.
		return this.finalJobInfoFuture.join();
	}
	
	@Override
	public DataContainer waitForFinalResult() {
		startIfNotRunning();
		ServiciaJobInfo jobInfo = waitForFinalJobInfo();
		if (jobInfo != null) {
			return jobInfo.getResult();
		} else {
			return null;
		}
	}
	
	@Override
	public void requestStop() {
		try {
			getJob().stop();
		} catch (Exception e) {
			logger.warn("Error trying to stop job: ", e);
		}
		
		getPollingThread().interrupt();
	}
}
