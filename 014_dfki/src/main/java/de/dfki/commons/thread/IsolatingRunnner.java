package de.dfki.commons.thread;

import de.dfki.commons.throwing.ThrowingRunnable;
import de.dfki.commons.throwing.ThrowingSupplier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Can be used to ensure serialization of code by grouping invocations via a string key.
 * Said grouping key is used in {@link #runThrowing(String, ThrowingRunnable)} to wrap the
 * given {@link ThrowingRunnable} execution in a lock.
 * 
 * This is useful for code that must not run in parallel for a set of objects, identified by
 * e.g. a set of object ids. For this to be useful in a multi-threaded environment, 
 * the invocations of the code is serialized if the object id is the same. 
 */
public class IsolatingRunnner {


	/**
	 * One semaphore per key, created on first use; nothing in this class removes entries.
	 */
	private final Map<String, Semaphore> lockMap = new ConcurrentHashMap<>();
	private Duration maxWaitTime;
	private int maxConcurrentInvocations;

	/** 
	 * Creates an instance with one sempahore per key.
	 * @param maxWaitTime maximum duration to wait for the semaphore.
	 */
	public IsolatingRunnner(Duration maxWaitTime) {
		this(maxWaitTime, 1);
	}

	public IsolatingRunnner(Duration maxWaitTime, int maxConcurrentInvocations) {
		this.maxWaitTime = maxWaitTime;
		this.maxConcurrentInvocations = maxConcurrentInvocations;
	}
	
  public Map<String, Semaphore> getLockMap() {
		return lockMap;
	}
	public Duration getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(Duration maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}
  
	public int getMaxConcurrentInvocations() {
		return maxConcurrentInvocations;
	}


	/**
	 * True when any key has fewer free permits than the maximum, i.e. some invocation holds it.
	 * Iterates a snapshot of the keys.
	 */
	public boolean hasWaitingEntries() {
    Collection<String> keys = new ArrayList<>(lockMap.keySet());
    for (String key : keys) {
    	Semaphore s = getLockForKey(key);
    	if (s.availablePermits() != getMaxConcurrentInvocations())
    		return true;
    }
    return false;
  }

  protected Semaphore getLockForKey(String key) {
    // computeIfAbsent yields a single semaphore per key even on concurrent first use; fairness
    // hands permits out in arrival order.
    return getLockMap().computeIfAbsent(key, k -> new Semaphore(getMaxConcurrentInvocations(), true));
  }

  protected Semaphore acquireAndGetLock(String key) throws InterruptedException {
    Semaphore lock = getLockForKey(key);
    // A timeout is reported as InterruptedException although no thread was interrupted. The wait
    // is truncated to whole milliseconds.
    boolean success = lock.tryAcquire(getMaxWaitTime().toMillis(), TimeUnit.MILLISECONDS);
    if (!success)
    	throw new InterruptedException("Could not acquire lock for key " + key);
    return lock;
  }

	public void acquireLock(String key) throws InterruptedException {
		acquireAndGetLock(key);
	}

	public void releaseLock(String key) {
	  final Semaphore lock = getLockForKey(key);
	  // Releases only while a permit is out, so extra calls cannot raise permits above the
	  // maximum. An unknown key gets a semaphore created here.
	  if ((lock != null) && (lock.availablePermits() < getMaxConcurrentInvocations()))
	      lock.release();
	}

	public int availablePermits(String key){
		Semaphore lock = getLockForKey(key);
		return lock.availablePermits();
	}

  public <T> T call(String key, Supplier<T> fn) throws InterruptedException {
    // Acquired before try, so a timeout leaves nothing to release; the finally frees the permit
    // even when fn throws.
    Semaphore lock = acquireAndGetLock(key);
    try {
      return fn.get();
    } finally {
      lock.release();
    }
  }

  public void runThrowing(String key, ThrowingRunnable<Exception> r) throws InterruptedException, Exception {
    Semaphore lock = acquireAndGetLock(key);
    try {
      r.run();
    } finally {
      lock.release();
    }
  }

  public <T> T callThrowing(String key, ThrowingSupplier<T, Exception> r) throws InterruptedException, Exception {
    Semaphore lock = acquireAndGetLock(key);
    try {
  	  return r.get();
    } finally {
      lock.release();
    }
  }


}
