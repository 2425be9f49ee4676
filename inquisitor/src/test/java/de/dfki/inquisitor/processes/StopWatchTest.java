package de.dfki.inquisitor.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class StopWatchTest {

    @Test
    void formatsDistancesAndReportsAfterReset() {
        assertEquals("1h2m3s4ms", StopWatch.formatTimeDistance(3_723_004));

        // a report every 2 events, never for time
        StopWatch stopWatch = new StopWatch().setSliceAverage(true).setEventCount4report(2, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        for (int i = 0; i < 4; i++)
            stopWatch.notifyEvent();
        stopWatch.reset();
        stopWatch.notifyEvent();
        stopWatch.notifyEvent();
        // the slice after the reset starts at its 0 events, so rates are not negative
        String report = stopWatch.report();
        assertFalse(report.substring(report.indexOf("duration")).contains("-"), report);
    }

    @Test
    void reportsEveryTenPercentOfALargeEstimate() {
        assertEquals(30_000_000, new StopWatch().setEstimatedEventCount(300_000_000L).eventCount4report);
    }
}
