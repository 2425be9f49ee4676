package de.dfki.commons.eta;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import de.dfki.commons.eta.print.EtaFormat;
import de.dfki.commons.eta.print.EtaProgressBarFormat;
import de.dfki.commons.eta.print.EtaStringFormat;

/**
 * Estimates the remaining time of a task made of a known number of segments (its resolution).
 * Each {@link #sample()} marks one more segment done. The plain estimate uses the average pace
 * since the start; the recency oriented one uses the pace of the last few samples only, so it
 * follows changes of pace quickly.
 */
public class Eta {

	/** Number of recent samples the recency oriented estimate looks at. */
	private static final int RECENT_SAMPLES = 10;

	private final int resolution;
	private final boolean recencyOriented;
	private final Deque<long[]> recent = new ArrayDeque<>();

	private int segment;
	private long startTime;
	private long endTime;

	private EtaFormat format = new EtaProgressBarFormat();
	private Consumer<String> printer;
	private long printEveryMillis = -1;
	private int printEverySamples = -1;
	private long lastPrintTime;
	private int lastPrintSegment;

	protected Eta(int resolution, boolean recencyOriented) {
		this.resolution = resolution;
		this.recencyOriented = recencyOriented;
		start();
	}

	public static Eta newInstance(int resolution) {
		return new Eta(resolution, false);
	}

	public static Eta recencyOrientedEta(int resolution) {
		return new Eta(resolution, true);
	}

	public Eta setFormat(String formatString) {
		this.format = new EtaStringFormat(formatString);
		return this;
	}

	/**
	 * After a sample, prints when at least seconds have passed since the last print (0: every
	 * sample).
	 */
	public Eta printEveryXSeconds(int seconds, Consumer<String> printer) {
		return printEveryXSecondsOrSamples(seconds, -1, printer);
	}

	/**
	 * After a sample, prints when at least seconds have passed or samples segments were done since
	 * the last print.
	 */
	public Eta printEveryXSecondsOrSamples(int seconds, int samples, Consumer<String> printer) {
		this.printEveryMillis = seconds * 1000L;
		this.printEverySamples = samples;
		this.printer = printer;
		return this;
	}

	/**
	 * (Re)starts the clock with no segment done.
	 */
	public synchronized Eta start() {
		this.startTime = System.currentTimeMillis();
		this.endTime = 0;
		this.segment = 0;
		this.lastPrintTime = startTime;
		this.lastPrintSegment = 0;
		this.recent.clear();
		this.recent.add(new long[] { startTime, 0 });
		return this;
	}

	public synchronized void sample() {
		sampleTo(segment + 1);
	}

	/**
	 * Sets the number of segments done so far.
	 */
	public synchronized void sampleTo(int done) {
		long now = System.currentTimeMillis();
		this.segment = done;
		recent.add(new long[] { now, done });
		while (recent.size() > RECENT_SAMPLES + 1) {
			recent.removeFirst();
		}
		if (segment >= resolution && endTime == 0) {
			endTime = now;
		}
		if (printer != null) {
			boolean timeUp = printEveryMillis >= 0 && now - lastPrintTime >= printEveryMillis;
			boolean samplesUp = printEverySamples > 0 && segment - lastPrintSegment >= printEverySamples;
			if (timeUp || samplesUp || segment >= resolution) {
				lastPrintTime = now;
				lastPrintSegment = segment;
				printer.accept(format());
			}
		}
	}

	public String format() {
		return format.format(this);
	}

	public int getResolution() {
		return resolution;
	}

	public int getSegment() {
		return segment;
	}

	public int getMissingSegments() {
		return Math.max(0, resolution - segment);
	}

	/**
	 * Milliseconds since the start, up to the last segment once all are done.
	 */
	public double getDuration() {
		long end = endTime > 0 ? endTime : System.currentTimeMillis();
		return end - startTime;
	}

	public long getMissingTime(TimeUnit unit) {
		return unit.convert(getMissingMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Estimated milliseconds to go; 0 before the first sample and after the last one.
	 */
	public synchronized long getMissingMillis() {
		int missing = getMissingSegments();
		if (missing == 0 || segment == 0)
			return 0;
		double millisPerSegment;
		if (recencyOriented && recent.size() > 1) {
			long[] first = recent.getFirst();
			long[] last = recent.getLast();
			long segs = last[1] - first[1];
			millisPerSegment = segs > 0 ? (double) (last[0] - first[0]) / segs : getDuration() / segment;
		} else {
			millisPerSegment = getDuration() / segment;
		}
		return Math.round(millisPerSegment * missing);
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * The end time: the real one once all segments are done, else the estimated one.
	 */
	public long getEndTime() {
		return endTime > 0 ? endTime : System.currentTimeMillis() + getMissingMillis();
	}

	@Override
	public String toString() {
		return format();
	}
}
