/*
 * Runs a list of services as a chain on one background thread, with each later step fed the
 * previous step's result. Each step's job is watched by a ServiciaDefaultWaiter using the
 * pipeline's poll interval. The outcome lands in finalResultFuture: completed with the last
 * result, or completed exceptionally when a step fails, ends in another state or a stop is
 * requested. requestStop works from any thread through the stopRequested flag and the volatile
 * currentStepWaiter.
 */
package de.dfki.sds.servicia.waiter;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiciaPipelineWaiter implements ServiciaWaiter {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiciaPipelineWaiter.class);
	private ServiciaOptions startOptions;
	private WaiterOptions waiterOptions;
	
	protected CompletableFuture<DataContainer> finalResultFuture;
	
	private final List<ServiciaApi> steps = new ArrayList<>();
	private volatile boolean stopRequested;
	private volatile ServiciaDefaultWaiter currentStepWaiter;
	
	public ServiciaPipelineWaiter() {
		this(WaiterOptions.DEFAULT_POLL_SLEEP.toMillis());
	}
	
	public ServiciaPipelineWaiter(long sleepBetweenPolls) {
		this.finalResultFuture = new CompletableFuture<DataContainer>();
		this.waiterOptions = new WaiterOptions();
		this.waiterOptions.setSleepBetweenPolls(sleepBetweenPolls);
	}
	
	/**
	 * Appends a step; steps run in the order they were added.
	 */
	public ServiciaPipelineWaiter addService(ServiciaApi servicia) {
		this.steps.add(servicia);
		return this;
	}
	
	@Override
	public WaiterOptions getWaiterOptions() {
		return this.waiterOptions;
	}
	
	/**
	 * Runs the steps one after the other on a new thread and returns at once. The first step gets
	 * the options as given; each later step gets the previous step's result as its input. The
	 * last step's result completes the final result. A failed or stopped step ends the pipeline
	 * (the final result then is null).
	 */
	public ServiciaWaiter kickstart(ServiciaOptions options) throws Exception {
		this.startOptions = options;
		Thread thread = new Thread(this::runSteps, "Pipeline");
		thread.start();
		return this;
	}
	
	private void runSteps() {
		try {
			DataContainer result = null;
			for (int i = 0; i < steps.size(); i++) {
				ServiciaApi s = steps.get(i);
				// The service name is set only when the step has one. Input is replaced only from
				// the second step on, so the first step keeps whatever input the start options
				// hold.
				MutableServiciaOptions stepOptions = startOptions.edit();
				if (s.getName() != null) {
					stepOptions.setService(s.getName());
				}
				if (i > 0) {
					stepOptions.setInput(result);
				}
				// Stop is checked before starting the job and again after currentStepWaiter is
				// set. A request arriving in between still reaches the new job, either here or
				// through requestStop.
				if (stopRequested) {
					throw new CancellationException("Pipeline stopped before step " + s.getName());
				}
				ServiciaDefaultWaiter stepWaiter = new ServiciaDefaultWaiter(s.startNewJob(stepOptions));
				stepWaiter.getWaiterOptions().setSleepBetweenPolls(getWaiterOptions().getSleepBetweenPolls());
				this.currentStepWaiter = stepWaiter;
				if (stopRequested) {
					stepWaiter.requestStop();
				}
				ServiciaJobInfo jobInfo = stepWaiter.waitForFinalJobInfo();
				// A null job info, which a step waiter interrupted before its first poll yields,
				// counts as CANCELLED and ends the pipeline through the non-COMPLETED branch.
				JobState state = jobInfo == null ? JobState.CANCELLED : jobInfo.getState();
				if (state.isFailed()) {
					throw new Exception("Step " + s.getName() + " failed: " + jobInfo.getErrorMsg());
				}
				if (!JobState.COMPLETED.equals(state)) {
					serviciaStopped(s, state);
					throw new CancellationException("Step " + s.getName() + " ended " + state);
				}
				serviciaFinished(s, state);
				result = jobInfo.getResult();
			}
			// With no steps added, the loop is skipped and the final result is completed with
			// null.
			allStepsFinished(result);
			this.finalResultFuture.complete(result);
		} catch (Exception e) {
			logger.warn("Pipeline ended early: {}", ErrorUtil.toStringShort(e));
			// Any exception lands here, including a CompletionException from a step waiter's join
			// or one thrown by the hooks. The future is then completed exceptionally rather than
			// left pending.
			this.finalResultFuture.completeExceptionally(e);
		}
	}

	@Override
	public void requestStop() {
		this.stopRequested = true;
		ServiciaDefaultWaiter stepWaiter = this.currentStepWaiter;
		if (stepWaiter != null) {
			stepWaiter.requestStop();
		}
	}
	
	@Override
	public boolean isFinished() {
		return this.finalResultFuture.isDone();
	}
	
	@Override
	public DataContainer getFinalResult() {
		try {
			return this.finalResultFuture.getNow(null); // no block
		} catch (Exception e) {
			logger.error("Exception in getFinalResult: {}", ErrorUtil.toStringShort(e));
			return null;
		}
	}
	
	@Override
	public DataContainer waitForFinalResult() {
		try {
			// Blocks until the thread started by kickstart completes the future. join wraps a
			// stored exception in a CompletionException, which is logged and turned into null, so
			// a failed or stopped pipeline reads as null here.
			return this.finalResultFuture.join(); // block
		} catch (Exception e) {
			logger.error("Exception in waitForFinalResult: {}", ErrorUtil.toStringShort(e));
			return null;
		}
	}
	
	/**
	 * Hook called after each completed step; an exception thrown here ends the pipeline.
	 */
	protected void serviciaFinished(ServiciaApi s, JobState state) throws Exception {
	}
	
	protected void allStepsFinished(DataContainer finalResult) {
		logger.debug("Pipeline finished - finalResult: " + finalResult);
	}
	
	protected void serviciaStopped(ServiciaApi s, JobState state) throws Exception {
		logger.warn("Service stopped: " + s.getName() + " - default handling for this: stopping the pipeline now");
	}
}
