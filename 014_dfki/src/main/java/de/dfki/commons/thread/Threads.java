package de.dfki.commons.thread;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.dfki.commons.date.DateUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/** Some shortcuts to ease the handling of Java {@link Thread}s. */
public class Threads {

  /** Similar to {@link java.util.concurrent.Executors#defaultThreadFactory()}, but with naming schema.
   * With thread priority 5 and not as Daemon.
   * @param namingPattern something like "MyThreadName-%d", where %d will be replaced by sequence number.
   */
	public static ThreadFactory namingThreadFactory(String namingPattern) {
		return namingThreadFactory(namingPattern, Thread.NORM_PRIORITY, false);
	}
  
  /** Similar to {@link java.util.concurrent.Executors#defaultThreadFactory()}, but with naming schema. 
   * Not as Daemon, but with specified thread priority.
   * @param namingPattern something like "MyThreadName-%d", where %d will be replaced by sequence number.
   */
	public static ThreadFactory namingThreadFactory(String namingPattern, int priority) {
		return namingThreadFactory(namingPattern, priority, false);
	}

	/** Like {@link #namingThreadFactory(String)} but as Daemon.
	 * With thread priority 5 and as Daemon.
	 * @param namingPattern something like "MyThreadName-%d", where %d will be replaced by sequence number.
	 */
	public static ThreadFactory daemonThreadFactory(String namingPattern) {
		return namingThreadFactory(namingPattern, Thread.NORM_PRIORITY, true);
	}

  /** For example 'SchedulerThread-%d' or '"Logger" #1 [%d]' ...
   * @param namingPattern something like "MyThreadName-%d", where %d will be replaced by sequence number.
   */
  public static ThreadFactory namingThreadFactory(String namingPattern, int priority, boolean isDaemon) {
  	// Guava formats this pattern with the thread sequence number, so it needs a valid %d-style
  	// placeholder.
  	if ((namingPattern == null) || namingPattern.isEmpty())
  		throw new IllegalArgumentException("namingPattern must not be empty");
		return new ThreadFactoryBuilder()
		  .setNameFormat(namingPattern)
		  .setPriority(priority)
		  .setDaemon(isDaemon)
	  .build();
  }

  /** 
	 * @param threadNamePrefix for example "thread" results in "thread-0", "thread-1", ... in visual vm e.g.
   * @param poolSize
   * @return
   */
  public static ExecutorService createNamedThreadPool(String threadNamePrefix, int poolSize) {
	ThreadFactory tf = new BasicThreadFactory.Builder().namingPattern(threadNamePrefix + "-%d").build();
	 // Threads are not daemon threads; the caller owns the pool and must shut it down.
	 return Executors.newFixedThreadPool(poolSize, tf);
  }
  
  /** Waits a few milli seconds in a (new) thread. Returns after creation of the thread.
   * @param run the runnable to run after waiting.
   * @param name thread name.
   * @param waitMillis milliseconds to wait.
   * @return 
   */
  public static WaitAndRunThread waitAndRun(Runnable run, String name, long waitMillis) {
    WaitAndRunThread t = new WaitAndRunThread(run, name, waitMillis);
    t.start();
    return t;
  }

  /**
   * Like {@link #waitAndRun(Runnable, String, long)}, but repeatedly.
   */
  public static WaitAndRepeatThread waitAndRepeat(Runnable run, String name, long waitMillis) {
    WaitAndRepeatThread t = new WaitAndRepeatThread(run, name, waitMillis);
    t.start();
    return t;
  }

  /** Calls given Runnable after desired delay. Terminates scheduler thread afterwards.
   */
  public static void runLater(Runnable run, long delay, TimeUnit unit) {
		
  	// One scheduler per call; shutdown in finally ends its thread even if run throws.
  	ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutor.schedule(() -> {
			try {
				run.run();
			} finally {
				scheduledExecutor.shutdown();
			}
		}, delay, unit);
	}

  public static <T> Future<T> invokeLater(Callable<T> call, long delay, TimeUnit unit) {

  	CompletableFuture<T> completableFuture = new CompletableFuture<T>(); 
    ExecutorService executor = Executors.newSingleThreadExecutor();
  	ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutor.schedule(() -> {
			try {
		  	// The call runs on a separate executor while the scheduler thread blocks on get until
		  	// it finishes.
		  	completableFuture.complete(executor.submit(call).get());
			} catch (Throwable t) {
				// Any failure of the call surfaces as CancellationException from the future, not
				// ExecutionException; the cause is dropped.
				completableFuture.cancel(false);
				// we can ignore this error?
				return;
			} finally {
				scheduledExecutor.shutdown();
				executor.shutdown();
			}
		}, delay, unit);
		
		return completableFuture;
	}


  /** Invokes the call immediately, like {@link #invokeLater(Callable, long, TimeUnit)} without delay,
   * but terminates execution of thread after the maximum duration.
   * If duration is exceeded, the future will be cancelled and the throwable is a {@link CancellationException}.
   * @param call the task to call
   * @param maxDuration maximum duration in given unit. Possibility of no limit, if 0 or negative.
   * @param unit
   * @return the future result of the call
   */
  public static <T> Future<T> invokeMaxDuration(Callable<T> call, long maxDuration, TimeUnit unit) {

  	CompletableFuture<T> completableFuture = new CompletableFuture<T>();
    ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    
  	try {
	  	// The call starts at once on its own thread; shutdown below only refuses new tasks and
	  	// lets the call go on running.
	  	executor.submit(() -> {
	  		try {
	      	completableFuture.complete(call.call());
	  		} catch (Exception e) {
	  			completableFuture.cancel(false);
	  			// we can ignore this error?
	  			return;
	  		} finally {
	  			// Plain shutdown would still run the pending timeout task after its delay;
	  			// shutdownNow discards it so the scheduler thread ends as soon as the call
	  			// completes.
	  			scheduledExecutor.shutdownNow(); // must be shutdownNow()
	  		}
				return;
	  	});
  	} catch (Throwable t) {
			completableFuture.cancel(false);
			// we can ignore this error?
  	} finally {
  		executor.shutdown();
  	}

  	// A shut-down scheduler means the call already finished, so no timeout is scheduled;
  	// maxDuration of zero or less never schedules one.
  	if ((maxDuration > 0) && !scheduledExecutor.isShutdown())
  		try {
  		scheduledExecutor.schedule(() -> {
  			try {
    			// Interrupts the call thread; the call stops only where it responds to
    			// interruption.
    			executor.shutdownNow(); // hard termination
  				// Once cancelled, a later complete() from the interrupted call is ignored; if the
  				// call finished first, this cancel has no effect.
  				completableFuture.cancel(true); // is accepted by interrupted thread
  			} catch (Throwable t) {
    			completableFuture.cancel(true); // is accepted by interrupted thread
  				// we can ignore this error?
  				return;
  			} finally {
  				scheduledExecutor.shutdown();
  			  executor.shutdown();
  			}
  		}, maxDuration, unit);
  		} catch (RejectedExecutionException e) {
  			// the call finished and shut the scheduler down in the meantime; no timeout needed
  		}
  	
		return completableFuture;
	}
  
  /** Same as {@link Future#get()}, but returns null instead of throwing 
   * {@link InterruptedException} or {@link ExecutionException} or {@link CancellationException}.
   */
  public static <T> T getOrNull(Future<T> future) {
  	// Every failure, including cancellation after invokeMaxDuration's timeout, returns null, so it
  	// cannot be told apart from a null result.
  	try {
			return future.get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		} catch (CancellationException e) {
			return null;
		} catch (Throwable e) {
			return null;
		}
  }
  
  //===========================================================================================
  
  private static String time() {
  	return DateUtil.millisToYYYYMMDD_HHMMSS_smart(System.currentTimeMillis()) + "\t";
  }
  
	public static void main(String[] args) {
		
		System.out.println(time() + "Starting runLater...");
		runLater(() -> System.out.println(time() + "Hello World"), 2, TimeUnit.SECONDS);

		System.out.println(time() + "Starting invokeLater...");
		Future<String> invokeLaterResult = invokeLater(() -> "Invoked after 2 seconds.", 2, TimeUnit.SECONDS);
		String invokeLaterResultValue = getOrNull(invokeLaterResult);
		System.out.println(time() + "invokeLaterResult: " + invokeLaterResultValue);
		
		System.out.println(time() + "Starting invokeMaxDuration...");
		// Busy work of about 2 seconds against a 1-second limit, so get below throws
		// CancellationException.
		Future<String> invokeMaxDurationResult = invokeMaxDuration(() -> {
			long t1 = System.currentTimeMillis();
			for (int i=0; i<20; i++) {
				long t = System.currentTimeMillis();
				while (System.currentTimeMillis() - t < 100) {
				}
		    System.out.println((System.currentTimeMillis() - t1) + " ms");
		    Thread.sleep(0);
			}
			return "To complete, this takes 2 seconds.";
		}, 1, TimeUnit.SECONDS);
		try {
			String invokeMaxDurationResultValue = invokeMaxDurationResult.get();
			System.out.println(time() + "invokeMaxDurationResult: " + invokeMaxDurationResultValue);
		} catch (Throwable e) {
			System.err.println(time() + "Exception: " + e.getClass().getName() + " " + e.getMessage());
		}
		System.out.println(time());
	}

}
