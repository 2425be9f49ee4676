package de.dfki.sds.servicia.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dfki.commons.array.Easy;
import de.dfki.commons.cached.GuavaCacheListenerUtil;
import de.dfki.commons.stream.Streams;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.RunnableServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaDef.Manpage;
import de.dfki.sds.servicia.api.ServiciaDef.ServiceFn;
import de.dfki.sds.servicia.api.ServiciaDef.VersionedFn;
import de.dfki.sds.servicia.api.ServiciaDefAware;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.api.UnknownVersionException;
import de.dfki.sds.servicia.api.VersionAware;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service holds one function per version and runs jobs on a fixed pool of MAX_CUNCURRENT_JOBS
 * threads. Jobs sit in the current maps while queued or running, and cleanupFinishedJobs moves
 * them into a bounded, expiring history cache.
 */
public class Servicia implements ServiciaApi, VersionAware, ServiciaDefAware {
    private static final Logger logger = LoggerFactory.getLogger(Servicia.class);
    private static final int MAX_CUNCURRENT_JOBS = 3;
    /**
     * Limit amount of JobInfos
     */
    private static final int MAX_JOBINFOS_KEPT = 30;
    /**
     * Limit keep time of JobInfos (=jobs in cache)
     */
    private static final Duration MAX_JOBINFO_KEEPTIME = Duration.ofHours(24);
    /**
     * Name of Service
     */
    private String name;
    /**
     * History of finished jobs, filled only by cleanupFinishedJobs. An entry leaves
     * MAX_JOBINFO_KEEPTIME after it was put, or when more than MAX_JOBINFOS_KEPT entries are held.
     */
    private Cache<String, ServiciaJobApi> jobsByIdHistoryCache;
    /**
     * Queued/Running jobs by their id.
     */
    private Map<String, ServiciaJobApi> currentJobsById;
    /**
     * Jobs by their ids.
     */
    private Map<String, Future<DataContainer>> currentJobsFuturesById;
    /**
     * ExecutorService for actual running the jobs.
     */
    private ExecutorService jobExecutorService;
    private final ServiciaDef serviceDef;
    /**
     * Worker by their versions.
     */
    private Map<String, VersionedFn> serviceFnByVersion;

    /**
     * Single-version form. A manpage that Manpage.isMissing reports is replaced by a default built
     * from name and version.
     */
    public Servicia(String name, String version, ServiceFn serviceFn, Manpage descr) {
        this(new ServiciaDef(name, Arrays.asList(
                new VersionedFn(
                        version,
                        serviceFn,
                        Manpage.isMissing(descr)
                                ? Manpage.makeDefault(name, version)
                                : descr))));
    }

    public Servicia(String name, ServiceFn serviceFn) {
        // "none" is the same key getServiceFn falls back to when the options name no version.
        // getAvailableVersions reports it as "any".
        this(name, "none", serviceFn, Manpage.NONE);
    }

    public Servicia(String name, VersionedFn versionedServiceFn) {
        this(name, Arrays.asList(versionedServiceFn));
    }

    public Servicia(String name, List<VersionedFn> versionedFnList) {
        // simple worker
        this(new ServiciaDef(name, versionedFnList));
    }

    /**
     * Throws IllegalArgumentException when the definition has a null or empty function list.
     */
    public Servicia(ServiciaDef def) {
        // complex worker
        this.serviceDef = def;
        this.name = def.getName();
        this.currentJobsById = new ConcurrentHashMap<>();
        this.currentJobsFuturesById = new ConcurrentHashMap<>();

        // jobs will be removed from the history once MAX_JOBINFO_KEEPTIME has passed or MAX_JOBINFOS_KEPT is exceeded;
        // one segment makes the size limit hold for the whole history, not for each of several segments
        CacheBuilder b = CacheBuilder
                .newBuilder()
                .concurrencyLevel(1)
                .expireAfterWrite(MAX_JOBINFO_KEEPTIME)
                .maximumSize(MAX_JOBINFOS_KEPT);
        // The listener gets a method reference rather than the cache itself, because the field is
        // only assigned once build() returns. Removals are logged at trace level.
        this.jobsByIdHistoryCache = b.removalListener(GuavaCacheListenerUtil.createCacheRemovalListener(this::getJobsByIdHistoryCache, logger::trace)).build();

        this.serviceFnByVersion = new ConcurrentHashMap<>();
        List<VersionedFn> versionedFnList = Easy.nullToEmpty(def.getVersionedFunctions());

        if (versionedFnList.size() == 0) {
            throw new IllegalArgumentException("At least one service function required");
        }

        // If two functions share a version, the later one in the list wins.
        versionedFnList.forEach(v -> this.serviceFnByVersion.put(v.version(), v));
    }

    @Override
    public ServiciaDef getServiceDef() {
        return this.serviceDef;
    }

    @Override
    public String getName() {
        return getServiceDef().getName();
    }

    /**
     * The pool is created on the first start, so a Servicia that only creates jobs starts no
     * threads. At most 3 jobs run at once, and further submissions wait in the pool's queue.
     * Its threads are daemons, so they do not keep a finished program alive.
     */
    protected synchronized ExecutorService getJobExecutorService() {
        if (this.jobExecutorService == null) {
            this.jobExecutorService = Executors.newFixedThreadPool(MAX_CUNCURRENT_JOBS,
                    new BasicThreadFactory.Builder().namingPattern("servicia-" + name + "-%d").daemon(true).build());
        }
        return this.jobExecutorService;
    }

    protected Map<String, Future<DataContainer>> getCurrentJobsFuturesById() {
        return this.currentJobsFuturesById;
    }

    private Cache<String, ServiciaJobApi> getJobsByIdHistoryCache() {
        return this.jobsByIdHistoryCache;
    }

    /**
     * Returns a fresh merged map. On an id present in both stores the current job wins, and
     * changes to the result touch neither store.
     */
    private Map<String, ServiciaJobApi> getJobsByIdAll() {
        Map<String, ServiciaJobApi> full = new HashMap<>(getCurrentJobsById());
        getJobsByIdHistoryCache().asMap().forEach(full::putIfAbsent);
        return full;
    }

    private Map<String, ServiciaJobApi> getCurrentJobsById() {
        return this.currentJobsById;
    }

    protected Map<String, VersionedFn> getServiceFnByVersion() {
        return this.serviceFnByVersion;
    }

    /**
     * A version that Easy.isEmpty reports as empty becomes "none". With exactly one registered
     * function, "none" selects it whatever its version. Otherwise it is an exact key lookup, and
     * null for an unknown version, which createNewJob turns into UnknownVersionException.
     */
    protected VersionedFn getServiceFn(ServiciaOptions options) {
        String version = options.getVersion();

        if (Easy.isEmpty(version)) {
            version = "none";
        }

        if ("none".equals(version) && getServiceFnByVersion().size() == 1) {
            // the "no version" fallback
            return getServiceFnByVersion().values().iterator().next();
        }

        return getServiceFnByVersion().get(version);
    }

    /**
     * Remove finished/stopped/cancelled jobs from working queues if any.
     */
    protected void cleanupFinishedJobs() {
        // Ids are collected first and removed afterwards. Both maps are concurrent, because the
        // REST glass starts and looks up jobs from several request threads at once.
        List<String> deletions = new ArrayList<>();
        getCurrentJobsFuturesById().forEach((jobId, future) -> {
            if (future.isDone() || future.isCancelled()) {
                deletions.add(jobId);
            }
        });

        deletions.forEach(id -> {
            getCurrentJobsFuturesById().remove(id);
            ServiciaJobApi job = getCurrentJobsById().get(id);
            if (job != null) {
                // do not use getJobsByIdAll() here.
                // Into the history first, so a lookup from another thread finds the job in one of both.
                getJobsByIdHistoryCache().put(id, job);
                getCurrentJobsById().remove(id);
            }
        });
    }

    @Override
    public List<String> getAvailableVersions() {
        Collection<String> keySet = getServiceFnByVersion().keySet();
        // Callers see the "none" key as "any".
        return Streams.map(keySet, s -> s.equals("none") ? "any" : s);
    }

    @Override
    public RunnableServiciaJobApi createNewJob(ServiciaOptions options) throws Exception {
        String newId = UUID.randomUUID().toString();
        String serviceName = getName();

        VersionedFn vfn = getServiceFn(options);
        if (vfn == null) {
            throw new UnknownVersionException("Could not find service function version for service '" + getName() + "' and " + options);
        }

        logger.debug("creating job(service={}, jobid={})", serviceName, newId);

        // remember the creator
        options = options.edit().putCustom("creator", this);

        ServiciaJob job = new ServiciaJob(getName(), newId, options, vfn);

        // keep a reference to an running, not finished job
        getCurrentJobsById().put(newId, job);
        return job;
    }

    @Override
    public ServiciaJobApi startNewJob(ServiciaOptions options) throws Exception {
        logger.debug("start(options={})", options);
        // Cleanup runs only here, so finished jobs reach the history only when another job is
        // started.
        cleanupFinishedJobs();

        RunnableServiciaJobApi job = createNewJob(options);

        Future<DataContainer> future = getJobExecutorService().submit(job);
        // The future is stored after submit. A job that ends at once is still found here and moves
        // to history on the next cleanup.
        getCurrentJobsFuturesById().put(job.getJobId(), future);

        return job;
    }

    @Override
    public Map<String, ServiciaJobInfo> getJobInfos(int lastN) throws Exception {
        List<ServiciaJobInfo> values = Streams.map(getJobsByIdAll().values(), ServiciaJobApi::getJobInfo);
        // When lastN is at least the number of jobs, all infos are returned unsorted. Otherwise
        // the newest come first, and jobs not started yet (no start date) before them.
        if (lastN < values.size()) {
            Collections.sort(values, Comparator.comparing(ServiciaJobInfo::getStartDate, Comparator.nullsFirst(Comparator.<String>reverseOrder())));
            values = Streams.filterFirstN(values, lastN);
        }
        return Streams.mapToMapFromValues(values, ServiciaJobInfo::getJobId);
    }

    @Override
    public ServiciaJobApi getJobById(String jobId) {
        ServiciaJobApi job = getJobsByIdAll().get(jobId);
        if (job == null) {
            // jobs are automatically expiring, see expireAfterWrite(...)
            job = getJobsByIdHistoryCache().getIfPresent(jobId);
        }

        return job;
    }

    /**
     * The predicate sees each job's state as read during this call, over current and history jobs
     * alike.
     */
    public Map<String, ServiciaJobApi> getJobsById(Predicate<JobState> stateFilter) throws Exception {
        Predicate<ServiciaJobApi> filter = (job) -> {
            return stateFilter.test(job.getState());
        };

        Map<String, ServiciaJobApi> jobs;
        jobs = getJobsByIdAll();

        return jobs.values().stream()
                .filter(filter)
                .collect(Collectors.toMap(ServiciaJobApi::getJobId, Function.identity()));
    }

    /**
     * Equality and hash use only the name, so two services with the same name are equal whatever
     * their versions.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Servicia other = (Servicia) obj;
        return Objects.equals(this.name, other.name);
    }

}
