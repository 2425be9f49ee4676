/*
 * Keeps a ThrowingLazy value fresh by reloading it in the background on a fixed cycle. Nothing
 * loads until initialize is called. From then on triggerRefresh runs a reload on a one-thread
 * scheduler and plans its own next run after the lazy's TTL. This repeats until close shuts the
 * scheduler down. Readers go through get, getOrDefault or getOrRuntimeException, which read from
 * the wrapped lazy and do not wait for a refresh.
 */
package de.dfki.commons.util;

import de.dfki.commons.thread.Threads;
import de.dfki.commons.throwing.ThrowingConsumer;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshingLazy<T> implements Supplier<T>, Callable<T> {
	private static final Logger logger = LoggerFactory.getLogger(RefreshingLazy.class);

	private final ThrowingLazy<T> lazy;

	private final ScheduledExecutorService threadPool;

	public RefreshingLazy(ThrowingLazy<T> lazy) {
		this.lazy = lazy;
		// A single thread runs both the reloads and the rescheduling, so two refreshes never run
		// at the same time. The thread name is made from the lazy's class and hash code.
		this.threadPool = Executors.newScheduledThreadPool(1,
				Threads.namingThreadFactory("Refreshing " + lazy.getClass().getSimpleName() + "@"
						+ Integer.toHexString(lazy.hashCode())));
	}

	public RefreshingLazy(Callable<T> obtainFn) {
		this(new ThrowingLazy<T>(obtainFn));
	}

	public RefreshingLazy(Callable<T> obtainFn, ThrowingConsumer<T> initFn) {
		this(new ThrowingLazy<T>(obtainFn, initFn));
	}

	/**
	 * @return new instance with timeout, immutable
	 */
	public RefreshingLazy<T> expireAfter(Duration duration) {
		return expireAfter(duration.toMillis());
	}

	/**
	 * @return new instance with timeout, immutable
	 */
	public RefreshingLazy<T> expireAfter(long millis) {
		// The new instance gets its own scheduler and must be initialized on its own; this
		// instance's refresh cycle keeps running.
		return new RefreshingLazy<T>(getLazy().expireAfter(millis));
	}

	public ThrowingLazy<T> getLazy() {
		return lazy;
	}

	public ScheduledExecutorService getThreadPool() {
		return threadPool;
	}

	public void initialize() {
		triggerRefresh();
	}

	/**
	 * shutdownNow interrupts a reload that is running and cancels the planned next trigger, which
	 * ends the cycle.
	 */
	public void close() {
		getLazy().cleanupCurrentValue();
		threadPool.shutdownNow();
	}

	/**
	 * NEVER CALL THIS METHOD
	 */
	@Override
	public T call() throws Exception {
		return null;
	}

	/**
	 * Will return null after error!
	 */
	@Override
	public T get() {
		return getLazy().getOrDefault(null);
	}

	public T getOrDefault(T defaultVal) {
		return lazy.getOrDefault(defaultVal);
	}

	public T getOrRuntimeException() {
		return lazy.getOrRuntimeException();
	}

	protected void refreshAndWaitFn() {
		try {
			// An InterruptedException, as thrown when close interrupts a reload, is dropped
			// silently; any other failure is only logged, and the cycle goes on.
			getLazy().call();
		} catch (InterruptedException e) {
			// ignore
		} catch (Exception e) {
			logger.warn("Could not get lazy value: ", e);
		}
	}

	/**
	 * Each run plans the next one itself, so reloads happen about every getTtl() milliseconds
	 * until the scheduler is shut down.
	 */
	protected void triggerRefresh() {
		getThreadPool().submit(this::refreshAndWaitFn);
		getThreadPool().schedule(this::triggerRefresh, getLazy().getTtl(), TimeUnit.MILLISECONDS);
	}
}
