/*
 * Runs one versioned service function on a pool thread and records its state, progress, result,
 * error and log in a JSON job info. call() records the running thread and then start() runs the
 * function with this job as its context, so the function reports progress, partial results, errors
 * and stop checks back through the same object. A final state chosen during the run is held in
 * endState and reaches the job info only when start() ends. stop() may come from another thread:
 * it sets a volatile flag and interrupts the recorded thread, and start() turns either the
 * interruption or a normal return after the request into CANCELLED.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.commons.array.Easy;
import de.dfki.commons.date.DateUtil;
import de.dfki.commons.dt.Dt;
import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;
import de.dfki.sds.servicia.api.RunnableServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaLogger;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.rest.JsonJobInfo;
import de.dfki.sds.servicia.waiter.ServiciaDefaultWaiter;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiciaJob implements RunnableServiciaJobApi, JobContext, Callable<DataContainer> {

    private final Logger slf4jLogger;
    private final ServiciaLogger serviciaLogger;
    private final String jobId;
    private final String serviciaName;
    private MutableServiciaJobInfo jobInfo;
    private ServiciaOptions options;
    // internal
    private volatile boolean stopRequested;
    /**
     * Set only by markAsStopped or setStopped; start() does not report COMPLETED once it is true.
     */
    private boolean stopped;
    private ServiciaDef.VersionedFn workFunction;
    /**
     * Set by call() and cleared in start()'s finally under this object's lock, so stop() can
     * interrupt the job only while it runs.
     */
    private volatile Thread jobThread;
    // The state the run ends in. start() writes it to jobInfo last, after the end date and the
    // "Job took" line, so a final state always comes with both.
    private JobState endState = JobState.RUNNING;

    /**
     * The job starts as PENDING, and its logger is named after the service, e.g. "ServiciaJob.ocr"
     * for a service named ocr.
     */
    public ServiciaJob(String serviceName, String jobId, ServiciaOptions options, ServiciaDef.VersionedFn vFn) {
        this.serviciaName = serviceName;
        this.jobId = jobId;
        this.jobInfo = new JsonJobInfo();
        this.jobInfo.setJobId(jobId);
        this.jobInfo.setOptions(options);
        this.options = options;
        this.jobInfo.setState(JobState.PENDING);
        this.workFunction = vFn;
        this.stopped = false;
        slf4jLogger = LoggerFactory.getLogger(ServiciaJob.class.getSimpleName() + "." + serviceName);
        serviciaLogger = new Job2Slf4jLogger(slf4jLogger, getJobInfo());
    }

    public String getServiceName() {
        return this.serviciaName;
    }

    @Override
    public ServiciaOptions getOptions() {
        return options;
    }

    public ServiciaDef.VersionedFn getWorkFunction() {
        return workFunction;
    }

    protected boolean isFinished() {
        return getState().isFinished();
    }

    @Override
    public boolean isStopRequested() {
        return this.stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void markAsStopped() {
        // Goes through setState, so CANCELLED reaches the job info only when start() ends.
        setState(JobState.CANCELLED);
        setStopped(true);
        getLogger().logJobStopped();
    }

    @Override
    public void setProgress(double progress) {
        this.jobInfo.setProgress(progress);
    }

    @Override
    public void setCurrentResult(DataContainer result) {
        this.jobInfo.setResult(result);
    }

    @Override
    public ServiciaDef.Manpage getManpage() {
        return getWorkFunction().manpage();
    }

    @Override
    public String getVersion() {
        return getWorkFunction().version();
    }

    private DataContainer doWork(JobContext jobContext) throws Exception {
        // A function returning null yields DataContainer.EMPTY instead.
        DataContainer result = getWorkFunction().serviceFn().doWork(jobContext);
        if (result == null) {
            result = DataContainer.EMPTY;
        }
        return result;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public DataContainer call() throws Exception {
        // Recorded before start() so that stop() from another thread can interrupt this pool
        // thread.
        this.jobThread = Thread.currentThread();
        start();
        // Read from the job info; after a failure this is whatever setCurrentResult last stored,
        // if anything.
        return getResult();
    }

    protected void start() {
        Dt dt = Dt.start();
        try {
            String isoStartDate = DateUtil.millisToZonedIsoDateString(Instant.now().toEpochMilli());
            jobInfo.setState(JobState.RUNNING);
            jobInfo.setStartDate(isoStartDate);

            // ==== HERE WE GO ====
            // the meat is here
            DataContainer result = doWork(this);
            getJobInfo().setResult(result);
            this.setProgress(1.0);

            // Still RUNNING unless the function set a final state, e.g. FAILED through setErrorMsg
            // or CANCELLED through markAsStopped. A function that returns normally after stop()
            // ends as CANCELLED, not COMPLETED.
            JobState jobState = endState;

            // now check & communicate the reason for stop
            if (isStopRequested() && !jobState.isFailed()) {
                // if we stopped, communicate it so getState() of job will report that the stop request was successful.
                setState(JobState.CANCELLED);
            } else if (!isStopped() && !jobState.isFailed()) {
                setState(JobState.COMPLETED);
            }
        } catch (InterruptedException e) {
            // stop() interrupts the job's thread: after a stop request this is a cancel, not a failure
            if (isStopRequested()) {
                markAsStopped();
            } else {
                jobInfo.setErrorMsg(ErrorUtil.toStringShort(e));
                setState(JobState.FAILED);
            }
        } catch (Exception e) {
            getLogger().error("Uncaught Exception: {}", ErrorUtil.toFull(e));

            // Keeps a message the function set through setErrorMsg before throwing.
            if (Easy.isEmpty(jobInfo.getErrorMsg())) {
                jobInfo.setErrorMsg(ErrorUtil.toStringShort(e));
            }

            setState(JobState.FAILED);
        } finally {

            // Same lock as stop(), so no late interrupt reaches this pool thread after it has left
            // the job.
            synchronized (this) {
                this.jobThread = null;
            }

            getLogger().info("Job took {}", dt.formattedMillis());

            String isoEndDate = DateUtil.millisToZonedIsoDateString(Instant.now().toEpochMilli());
            jobInfo.setEndEndDate(isoEndDate);
            jobInfo.setState(endState);
        }
    }

    @Override
    public void stop() throws Exception {
        slf4jLogger.info("stop requested for {}/{}", getServiceName(), getJobId());
        // The flag is set before the interrupt, so start() sees it when the InterruptedException
        // arrives and treats it as a cancel. If the job has not started, only the flag is set and
        // the function sees it through isStopRequested.
        this.stopRequested = true;

        synchronized (this) {
            if (this.jobThread != null){
                this.jobThread.interrupt();
            }
        }
    }

    @Override
    public MutableServiciaJobInfo getJobInfo() {
        return this.jobInfo;
    }

    @Override
    public String getErrorMsg() throws Exception {
        return getJobInfo().getErrorMsg();
    }

    @Override
    public void setErrorMsg(String msg) {
        getJobInfo().setErrorMsg(msg);
        // The message shows at once, but FAILED reaches the job info only when the run ends.
        this.setState(JobState.FAILED);
    }

    @Override
    public List<String> getLog(int limit) throws Exception {
        return getJobInfo().getLog(limit);
    }

    @Override
    public String getFullLog() throws Exception {
        return getJobInfo().getFullLog();
    }

    @Override
    public DataContainer getResult() throws Exception {
        return getJobInfo().getResult();
    }

    @Override
    public JobState getState() {
        // Reports PENDING or RUNNING until start() ends, even when a final state already waits in
        // endState.
        return getJobInfo().getState();
    }

    @Override
    public void setState(JobState state) {
        // A final state waits in endState until start() ends the run.
        if (state.isFinished()) {
            this.endState = state;
        } else {
            getJobInfo().setState(state);
        }
    }

    @Override
    public ServiciaLogger getLogger() {
        return this.serviciaLogger;
    }

    @Override
    public ServiciaJobWaiter getWaiter() {
        // A new waiter is built on each call.
        return new ServiciaDefaultWaiter(this);
    }

}
