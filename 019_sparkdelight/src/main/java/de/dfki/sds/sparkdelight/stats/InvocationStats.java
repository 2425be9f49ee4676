/*
 * Counts servlet requests per request URL and overall, and on every N-th request logs the overall
 * total, the uptime since the instance was created and each URL's count, highest first. A log
 * interval of zero or less turns off counting as well as logging, because the method returns
 * before touching either counter.
 */
package de.dfki.sds.sparkdelight.stats;

import de.dfki.inquisitor.processes.StopWatch;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;

public class InvocationStats {
    
    private static final int DEFAULT_LOG_INTERVAL = 1_000;
    
    private final Date initTimestamp = new Date();
    private final ConcurrentHashMap<String, Long> requestCountPerUrl = new ConcurrentHashMap<>();
    private long m_iLogInterval = DEFAULT_LOG_INTERVAL;
    
    private AtomicLong m_overallRequestCounter = new AtomicLong(0);
    
    public void countAndLogRequest(HttpServletRequest request) {
        if (m_iLogInterval <= 0) {
            return;
        }
        
        // merge stores 1 for a URL's first request and adds 1 atomically after that; getRequestURL
        // leaves out the query string, so URLs that differ only in their parameters share one
        // count.
        requestCountPerUrl.merge(request.getRequestURL().toString(), 1l, Long::sum);
        
        long counter = m_overallRequestCounter.incrementAndGet();
        // With the default interval of 1000, the log is written at 1000, 2000, and so on. Each
        // counter value comes from one atomic increment, so only one caller sees a given multiple
        // and logs it.
        if (counter % m_iLogInterval == 0) {
            // Negating compareTo sorts by count in descending order; each line reads "count: url".
            String countsPerUrlAsText = requestCountPerUrl.entrySet().stream()
                    .sorted((entry1, entry2) -> -entry1.getValue().compareTo(entry2.getValue()))
                    .map(entry -> entry.getValue() + ": " + entry.getKey())
                    .collect(Collectors.joining("\n"));
                    
            LoggerFactory.getLogger(InvocationStats.class.getName()).info("{} requests since startup (uptime {}): \n{}",
                                                                          counter,
                                                                          StopWatch.formatTimeDistance(System.currentTimeMillis() - initTimestamp.getTime()),
                                                                          countsPerUrlAsText);
        }
        
    }
    
    /**
     * The overall counter is not reset, so a new interval applies to the running total: switching
     * to 500 at 1200 requests next logs at 1500.
     */
    public InvocationStats setLogInterval(int iLogInterval) {
        m_iLogInterval = iLogInterval;
        return this;
    }
    
}
