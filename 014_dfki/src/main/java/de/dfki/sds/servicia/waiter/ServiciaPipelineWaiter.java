package de.dfki.sds.servicia.waiter;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers the pipeline result through a future. isFinished is true once the future completes,
 * normally or exceptionally.
 */
public class ServiciaPipelineWaiter implements ServiciaWaiter {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiciaPipelineWaiter.class);
	private ServiciaOptions startOptions;
	private WaiterOptions waiterOptions;
	
	protected CompletableFuture<DataContainer> finalResultFuture;
	
	public ServiciaPipelineWaiter() {
		this(1000);
		this.waiterOptions = new WaiterOptions();
	}
	
	public ServiciaPipelineWaiter(long sleepBetweenPolls) {
		this.finalResultFuture = new CompletableFuture<DataContainer>();
	}
	
	@Override
	public WaiterOptions getWaiterOptions() {
		return this.waiterOptions;
	}
	
	public ServiciaWaiter kickstart(ServiciaOptions options) throws Exception {
		return null;
	}

	@Override
	public void requestStop() {
	}
	
	@Override
	public boolean isFinished() {
		return this.finalResultFuture.isDone();
	}
	
	@Override
	public DataContainer getFinalResult() {
		try {
			// Returns null while the future is pending. Exceptional completion throws here, which
			// is logged and also returned as null.
			return this.finalResultFuture.getNow(null); // no block
		} catch (Exception e) {
			logger.error("Exception in getFinalResult: {}", ErrorUtil.toStringShort(e));
			return null;
		}
	}
	
	@Override
	public DataContainer waitForFinalResult() {
		try {
			// Blocks until completion. A failure or cancellation is logged and returned as null
			// instead of thrown.
			return this.finalResultFuture.join(); // block
		} catch (Exception e) {
			logger.error("Exception in waitForFinalResult: {}", ErrorUtil.toStringShort(e));
			return null;
		}
	}
	
	protected void serviciaFinished(ServiciaApi s, JobState state) throws Exception {
	}
	
	/**
	 * This hook and the two around it are for subclasses. The default versions only log or do
	 * nothing.
	 */
	protected void allStepsFinished(DataContainer finalResult) {
		logger.debug("Pipeline finished - finalResult: " + finalResult);
	}
	
	protected void serviciaStopped(ServiciaApi s, JobState state) throws Exception {
		logger.warn("Service stopped: " + s.getName() + " - default handling for this: stopping the pipeline now");
	}
}
