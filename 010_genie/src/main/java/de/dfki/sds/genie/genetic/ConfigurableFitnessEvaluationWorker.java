/*
 * Runs candidate fitness evaluations in parallel on a fixed pool of daemon threads, started when
 * the worker is built. Callers submit tasks and collect the returned Futures. The pool is shut
 * down only when the worker is finalized.
 */
package de.dfki.sds.genie.genetic;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.uncommons.util.concurrent.ConfigurableThreadFactory;
import org.uncommons.util.id.IDSource;
import org.uncommons.util.id.IntSequenceIDSource;
import org.uncommons.util.id.StringPrefixIDSource;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;

/**
 * Worker thread pool for parallel computation of candidate fitness evaluations.
 */
public class ConfigurableFitnessEvaluationWorker
{
    /**
     * Static, so every worker takes the next number from one shared sequence and its threads get a
     * distinct name stem.
     */
    private static final IDSource<String> WORKER_ID_SOURCE = new StringPrefixIDSource("ConfigurableFitnessEvaluationWorker", new IntSequenceIDSource());

    protected final ThreadPoolExecutor executor;

    public ConfigurableFitnessEvaluationWorker(int numberOfThreads)
    {
        ConfigurableThreadFactory threadFactory = new ConfigurableThreadFactory(WORKER_ID_SOURCE.nextID(), Thread.NORM_PRIORITY, true);
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past numberOfThreads and extra tasks wait in the queue. The 60-second keep-alive does
        // not end these core threads.
        executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 60, TimeUnit.SECONDS, workQueue, threadFactory);
        // Starts every thread now, so early submissions do not wait for threads to be created.
        executor.prestartAllCoreThreads();
    }


    @Override
    protected void finalize() throws Throwable
    {
        // Stops new submissions but lets queued tasks finish. It runs only if the garbage
        // collector finalizes this object.
        executor.shutdown();
        super.finalize();
    }


    public <T> Future<EvaluatedCandidate<T>> submit(Callable<EvaluatedCandidate<T>> task)
    {
        // The returned Future yields the task's result, or an ExecutionException if the task
        // threw.
        return executor.submit(task);
    }

}
