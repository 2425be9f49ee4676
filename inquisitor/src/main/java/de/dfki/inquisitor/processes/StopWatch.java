/*
 * Provides static helpers that format a millisecond distance as text such as "1h2m3s" and log or
 * print time points and distances, plus instances that track a run's progress. An instance counts
 * events through notifyEvent, which decides whether to log report() from event slices, time since
 * the last report, a one-off fix report and an estimated total. report() turns counters and times
 * into rates and, given an estimate, the expected total and remaining time. Set the fluent setters
 * before the first event; reset restarts counting but keeps the settings.
 */
package de.dfki.inquisitor.processes;

import de.dfki.inquisitor.text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class StopWatch {
    
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so this shared instance is
     * used only inside synchronized(dateFormat) blocks.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
    protected static final long lDayMs = 24 * 60 * 60 * 1000;
    protected static final long lHourMs = 60 * 60 * 1000;
    protected static final long lMinuteMs = 60 * 1000;
    protected static final long lSecondMs = 1000;
    /**
     * A year is taken as 365 days, so leap days are not counted in the year part of
     * formatTimeDistance.
     */
    protected static final long lYearMs = 365L * 24 * 60 * 60 * 1000;
    
    /**
     * formats a time distance as years, days, hours, minutes, seconds and milliseconds, e.g. "1h2m3s"
     * 
     * @param timeMillisDistance
     */
    public static String formatTimeDistance(long timeMillisDistance) {
        // Each unit is divided out and its remainder passed on. Example: 3723004 ms gives 1h,
        // 123004 left, then 2m, 3004 left, then 3s and 4ms, which makes "1h2m3s4ms". Zero parts
        // are left out, and a distance of 0 gives "0ms". Negative input makes each part negative,
        // so -1500 gives "-1s-500ms".
        long distanceLeft = timeMillisDistance;
        
        long lYear = distanceLeft / lYearMs;
        distanceLeft = distanceLeft % lYearMs;
        
        long lDay = distanceLeft / lDayMs;
        distanceLeft = distanceLeft % lDayMs;
        
        long lHour = distanceLeft / lHourMs;
        distanceLeft = distanceLeft % lHourMs;
        
        long lMinute = distanceLeft / lMinuteMs;
        distanceLeft = distanceLeft % lMinuteMs;
        
        long lSecond = distanceLeft / lSecondMs;
        long lMillis = distanceLeft % lSecondMs;
        
        StringBuilder strbResult = new StringBuilder();
        
        if ( lYear != 0) {
            strbResult.append(lYear).append('y');
        }
        if ( lDay != 0) {
            strbResult.append(lDay).append('d');
        }
        if ( lHour != 0) {
            strbResult.append(lHour).append('h');
        }
        if ( lMinute != 0) {
            strbResult.append(lMinute).append('m');
        }
        
        if ( lSecond != 0) {
            strbResult.append(lSecond).append('s');
        }
        
        if ( lMillis != 0 || strbResult.length() == 0) {
            strbResult.append(lMillis).append("ms");
        }
        return strbResult.toString();
    }
    
    public static void logTime(long timeMillis, Class<?> class4logging) {
        Date date = new Date(timeMillis);
        String formatted;
        synchronized (dateFormat) {
            formatted = dateFormat.format(date);
        }
        LoggerFactory.getLogger(class4logging).info(formatted);
    }
    
    public static void logTimeDistance(long timeMillisDistance, Class<?> class4logging) {
        LoggerFactory.getLogger(class4logging).info(formatTimeDistance(timeMillisDistance));
    }
    
    public static void logTimeDistance(String prefix, long timeMillisDistance, Class<?> class4logging) {
        LoggerFactory.getLogger(class4logging).info(prefix + formatTimeDistance(timeMillisDistance));
    }
    
    public static void printTime(long timeMillis) {
        Date date = new Date(timeMillis);
        String formatted;
        synchronized (dateFormat) {
            formatted = dateFormat.format(date);
        }
        System.out.println(formatted);
    }
    
    public static void printTimeDistance(long timeMillisDistance) {
        System.out.println(formatTimeDistance(timeMillisDistance));
    }
    
    public static void printTimeDistance(String prefix, long timeMillisDistance) {
        System.out.println(prefix + formatTimeDistance(timeMillisDistance));
    }
    
    public static long startAndLogTime(Class<?> class4logging) {
        long currentTimeMillis = System.currentTimeMillis();
        logTime(currentTimeMillis, class4logging);
        // The time is read again after logging, so the returned start can be a little later than
        // the logged one and leaves the logging itself out of the measurement.
        return System.currentTimeMillis();
    }
    
    public static long startAndPrintTime() {
        long currentTimeMillis = System.currentTimeMillis();
        printTime(currentTimeMillis);
        return System.currentTimeMillis();
    }
    
    public static String stopAndFormatDistance(long startTime) {
        return formatTimeDistance(System.currentTimeMillis() - startTime);
    }
    
    public static long stopAndLogDistance(long startTime, Class<?> class4logging) {
        long currentTimeMillis = System.currentTimeMillis();
        logTimeDistance(currentTimeMillis - startTime, class4logging);
        // The returned time is read after the output and can serve as the start of the next
        // measurement.
        return System.currentTimeMillis();
    }
    
    public static long stopAndPrintDistance(long startTime) {
        long currentTimeMillis = System.currentTimeMillis();
        printTimeDistance(currentTimeMillis - startTime);
        return System.currentTimeMillis();
    }
    
    public static long stopAndLogDistance(String prefix, long startTime, Class<?> class4logging) {
        long currentTimeMillis = System.currentTimeMillis();
        logTimeDistance(prefix, currentTimeMillis - startTime, class4logging);
        return System.currentTimeMillis();
    }
    
    public static long stopAndPrintDistance(String prefix, long startTime) {
        long currentTimeMillis = System.currentTimeMillis();
        printTimeDistance(prefix, currentTimeMillis - startTime);
        return System.currentTimeMillis();
    }
    
    /**
     * Set after any report, so the fix report can only be the first report since construction or
     * reset.
     */
    protected boolean bFixReportDone = false;
    public long errorEvents = 0;
    /**
     * -1 means no total is known: report() then skips the estimate, and the "events ==
     * estimatedEventCount" shortcut in notifyEvent can never match.
     */
    public long estimatedEventCount = -1;
    /**
     * With the default -1, events / eventCount4report is negative and never above the last slice
     * index, so only the time conditions trigger reports. Setting 0 makes that division throw.
     */
    public int eventCount4report = -1;
    public long events = 0;
    protected Class<?> m_class4logging = StopWatch.class;
    protected int m_iLastSliceReportIndex = 0;
    protected long m_lLastSliceReportEventCount = 0;
    /**
     * Marks the last report, or construction or reset before any report; time since the last
     * report and slice averages are measured from here.
     */
    protected long m_lastSliceReportStartTime = System.currentTimeMillis();
    
    public int maxTimeSpanBetweenReports = 30_000;
    
    /**
     * A value of 0 or less removes the minimum gap between reports.
     */
    public int minTimeSpanBetweenReports = 1_000;
    
    /**
     * no reports are written before this time span (ms) since start has passed, 
     * see {@link #setNoReportsBeforeTimeSpan(int)}
     */
    public int noReportsBeforeTimeSpan = -1;
    
    public String prefix = "";
    
    /**
     * @see {@link #setSliceAverage(boolean)}
     */
    public boolean sliceAverage = false;
    
    public long startTime = System.currentTimeMillis();
    
    /**
     * time distance after which a single report is written once, even when no other report condition is met
     */
    public int timeSpan4FixReport = Integer.MAX_VALUE;
    
    public StopWatch() {
    }
    
    /**
     * @param class4logging class whose logger is used for the reports
     */
    public StopWatch(Class<?> class4logging) {
        m_class4logging = class4logging;
    }
    
    public long getCurrentTimeDistance() {
        return System.currentTimeMillis() - startTime;
    }
    
    public String getCurrentTimeDistanceString() {
        return formatTimeDistance(System.currentTimeMillis() - startTime);
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public void logReport() {
        LoggerFactory.getLogger(m_class4logging).info(report());
    }
    
    public synchronized void notifyEvent() {
        updateEventCount();
        // Events are counted before this check, so they still count while reports are held back.
        // The default -1 never blocks, but a positive value also holds back the report for the
        // final estimated event.
        if(getCurrentTimeDistance()<noReportsBeforeTimeSpan)
            return;
        
        // With the default maxTimeSpanBetweenReports of 30000, this guard is always true.
        if (eventCount4report > 0 || maxTimeSpanBetweenReports > 0
                || timeSpan4FixReport > 0 && !bFixReportDone
                || events == estimatedEventCount) {
            // Example: with eventCount4report 100, events 250 are in slice 2. A report is due once
            // the slice index passes the last reported one.
            int iCurrentSlice = (int) (events / eventCount4report);
            long lTimeSinceLastReport = System.currentTimeMillis() - m_lastSliceReportStartTime;
            
            boolean bWasReported = false;
            // A report needs one trigger (a new slice, the max span, the first fix report, or the
            // final estimated event) and also the min span since the last report, which the final
            // event bypasses. Example: if event 100 arrives 0.5 s after the last report with a min
            // of 1000, it is skipped. A later event still in slice 1 reports once 1 s has passed.
            if (
            // does major time or events slice follow >> immediate exception to time ranges
            (iCurrentSlice > m_iLastSliceReportIndex || lTimeSinceLastReport >= maxTimeSpanBetweenReports
                    || (lTimeSinceLastReport >= timeSpan4FixReport && !bFixReportDone)
                    || events == estimatedEventCount)
                    // and is time range not disrupted
                    && (minTimeSpanBetweenReports <= 0 || minTimeSpanBetweenReports <= lTimeSinceLastReport
                            || events == estimatedEventCount)) {
                
                LoggerFactory.getLogger(m_class4logging).info(report());
                bWasReported = true;
            }

            if (bWasReported) {
                m_iLastSliceReportIndex = iCurrentSlice;
                m_lastSliceReportStartTime = System.currentTimeMillis();
                // Storing the reported state makes the next slice comparison, time spans and slice
                // averages start from this report.
                m_lLastSliceReportEventCount = events;
                bFixReportDone = true;
            }
        }
    }
    
    /**
     * @param error = false will be ignored because counter is only incremented in case error
     */
    public synchronized void notifyEvent(boolean error) {
        // The error is counted before notifyEvent, so a report written for this event already
        // includes it.
        if(error)
            updateErrorEventCount();
        notifyEvent();
    }
    
    public String report() {
        // Text reads: prefix, "Start at <date>", then event and error counts, duration, time per
        // entity, rates per second, minute, hour and day, the estimate if set, and a slice marker.
        // Parts for events are added only once events > 0.
        StringBuilder strbReport = new StringBuilder();
        strbReport.append(prefix);
        strbReport.append("Start at ").append(new SimpleDateFormat().format(new Date(startTime)));
        if (events > 0) {
            strbReport.append(", ").append(StringUtils.beautifyNumber(events))
                    .append(" processed entities");
        }
        if (errorEvents > 0) {
            strbReport.append(" (").append(StringUtils.beautifyNumber(errorEvents))
                    .append(" errors)");
        }
        
        long lDuration = System.currentTimeMillis() - startTime;
        strbReport.append(", duration ").append(formatTimeDistance(lDuration));
        
        // These slice values count only from the last report, and they are used when sliceAverage
        // is true.
        long lDuration4Slice = System.currentTimeMillis() - m_lastSliceReportStartTime;
        long lEvents4Slice = events - m_lLastSliceReportEventCount;
        
        double dEntitiesPerMilliSecond;
        long lMilliSecondsPerEntity;
        
        if (events > 0) {
            // redundant, but easy
            if (sliceAverage) {
                lMilliSecondsPerEntity = Math.round((((double) lDuration4Slice) / lEvents4Slice));
                strbReport.append(", ").append(formatTimeDistance(lMilliSecondsPerEntity))
                        .append("/entity");
                dEntitiesPerMilliSecond = (((double) lEvents4Slice) / lDuration4Slice);
            }
            else {
                // Example: 500 events in 10000 ms give 20 ms per entity and 0.05 per ms, which is
                // 50/s, 3000/m, 180000/h and 4320000/d.
                lMilliSecondsPerEntity = Math.round((((double) lDuration) / events));
                strbReport.append(", ").append(formatTimeDistance(lMilliSecondsPerEntity))
                        .append("/entity");
                dEntitiesPerMilliSecond = (((double) events) / lDuration);
            }
            strbReport.append(", ").append(StringUtils.beautifyNumber(Math
                    .round(dEntitiesPerMilliSecond * 1000))).append("/s");
            strbReport.append(", ").append(StringUtils.beautifyNumber(Math
                    .round(dEntitiesPerMilliSecond * 1000 * 60))).append("/m");
            strbReport.append(", ").append(StringUtils.beautifyNumber(Math
                    .round(dEntitiesPerMilliSecond * 1000 * 60 * 60))).append("/h");
            
            strbReport.append(", ").append(StringUtils.beautifyNumber(Math
                    .round(dEntitiesPerMilliSecond * 1000 * 60 * 60 * 24))).append("/d");
            
            if (estimatedEventCount >= 0) {
                long lMillis4EstimatedEventCount;
                long lMillis4Rest;
                if (sliceAverage) {
                    lMillis4EstimatedEventCount = Math.round((((double) estimatedEventCount)
                            * lDuration4Slice / lEvents4Slice));
                    lMillis4Rest = Math.round((((double) (estimatedEventCount - events))
                            * lDuration4Slice / lEvents4Slice));
                }
                else {
                    // Example continued with an estimate of 2000: the total is 2000 × 10000 / 500
                    // = 40000 ms ("40s"), and the rest is 1500 × 20 = 30000 ms ("30s left").
                    lMillis4EstimatedEventCount = Math.round((((double) estimatedEventCount)
                            * lDuration / events));
                    lMillis4Rest = Math.round((((double) (estimatedEventCount - events))
                            * lDuration / events));
                }
                strbReport.append(", ~time for ").append(StringUtils.beautifyNumber(estimatedEventCount))
                        .append(" entities: ")
                        .append(formatTimeDistance(lMillis4EstimatedEventCount)).append(" => ~")
                        .append(formatTimeDistance(lMillis4Rest)).append(" left");
            }
        }
        if (sliceAverage) {
            strbReport.append(" (Avg4ReportSlice)");
        }
        return strbReport.toString();
    }
    
    /**
     * sets start time to "now" and events to "0"
     * 
     * @return new start time set
     */
    public long reset() {
        // Only counters and report marks are reset. The estimate, event slice size, time spans,
        // prefix and sliceAverage keep their values.
        startTime = System.currentTimeMillis();
        m_lastSliceReportStartTime = System.currentTimeMillis();
        events = 0;
        errorEvents = 0;
        m_iLastSliceReportIndex = 0;
        m_lLastSliceReportEventCount = 0;
        bFixReportDone = false;
        return startTime;
    }
    
    public StopWatch setEstimatedEventCount(long estimatedEventCount) {
        return setEstimatedEventCount(estimatedEventCount, true);
    }
    
    public StopWatch setEstimatedEventCount(long estimatedEventCount, boolean tenSecondFix_tenPercentReports_halfMinuteMinTime_tenMinutesMaxTime) {
        if (tenSecondFix_tenPercentReports_halfMinuteMinTime_tenMinutesMaxTime) {
            // The defaults are a 10 s fix report, a report every 10 % of the estimate, a 30 s
            // minimum and a 10 min maximum between reports. With false, only the estimate changes
            // and the other settings stay.
            setEstimatedEventCount(estimatedEventCount, 10 * 1000, 10, 30 * 1000, 10 * 60 * 1000);
        }
        else {
            this.estimatedEventCount = estimatedEventCount;
        }
        return this;
    }
    
    public StopWatch setEstimatedEventCount(long estimatedEventCount, int fixReportTimeSpan, int everyNPercentReport, int minTimeSpanBetweenReports, int maxTimeSpanBetweenReports) {
        this.estimatedEventCount = estimatedEventCount;
        // Example: an estimate of 5000 at 10 % gives 500 events per slice. An estimate of 5 gives
        // 50 / 100 = 0, which is raised to 1 so the slice division never divides by zero.
        this.eventCount4report = Math.max(1, (int) ((estimatedEventCount * everyNPercentReport) / 100));
        this.minTimeSpanBetweenReports = minTimeSpanBetweenReports;
        this.maxTimeSpanBetweenReports = maxTimeSpanBetweenReports;
        this.timeSpan4FixReport = fixReportTimeSpan;
        return this;
    }
    
    /**
     * sets the event count after which a {@link #report()} is written, together with the default time spans
     * 
     * @param eventCount4report
     */
    public StopWatch setEventCount4report(int eventCount4report) {
        return setEventCount4report(eventCount4report, true);
    }
    
    public StopWatch setEventCount4report(int eventCount4report, boolean tenSecondFix_halfMinuteMinTime_tenMinutesMaxTime) {
        
        if (tenSecondFix_halfMinuteMinTime_tenMinutesMaxTime) {
            // The defaults are a 10 s fix report, a 30 s minimum and a 10 min maximum between
            // reports. With false, only the slice size changes.
            setEventCount4report(eventCount4report, 10 * 1000, 30 * 1000, 10 * 60 * 1000);
        }
        else {
            this.eventCount4report = eventCount4report;
        }
        return this;
    }
    
    public StopWatch setEventCount4report(int eventCount4report, int fixReportTimeSpan, int minTimeSpanBetweenReportsMS, int maxTimeSpanBetweenReports) {
        this.eventCount4report = eventCount4report;
        this.minTimeSpanBetweenReports = minTimeSpanBetweenReportsMS;
        this.maxTimeSpanBetweenReports = maxTimeSpanBetweenReports;
        this.timeSpan4FixReport = fixReportTimeSpan;
        return this;
    }
    
    public StopWatch setMaxTimeSpanBetweenReports(int maxTimeSpanBetweenReportMS) {
        this.maxTimeSpanBetweenReports = maxTimeSpanBetweenReportMS;
        return this;
    }
    
    public StopWatch setMinTimeSpanBetweenReports(int minTimeSpanBetweenReportsMS) {
        this.minTimeSpanBetweenReports = minTimeSpanBetweenReportsMS;
        return this;
    }
    
    /**
     * no reports are written before the given time span since start has passed; this limits the
     * amount of logging output
     * 
     * @param noReportsBeforeTimeSpanMS
     */
    public StopWatch setNoReportsBeforeTimeSpan(int noReportsBeforeTimeSpanMS) {
        this.noReportsBeforeTimeSpan = noReportsBeforeTimeSpanMS;
        return this;
    }
    
    public StopWatch setPrevix4report(String prefix) {
        // report() puts the prefix in front as it stands, with no separator added.
        this.prefix = prefix;
        return this;
    }
    
    /**
     * true means the average values and time estimations in {@link #report()} refer ONLY to the
     * period since the last report, instead of the whole time since start.
     * 
     * @param sliceAverage
     */
    public StopWatch setSliceAverage(boolean sliceAverage) {
        this.sliceAverage = sliceAverage;
        return this;
    }
    
    public StopWatch setTimeSpan4FixReport(int timeSpan4FixReportMS) {
        this.timeSpan4FixReport = timeSpan4FixReportMS;
        return this;
    }
    
    protected void updateErrorEventCount() {
        errorEvents++;
    }
    
    protected void updateEventCount() {
        // Called only from the synchronized notifyEvent methods, so the increments made through
        // them do not overlap.
        events++;
    }
}
