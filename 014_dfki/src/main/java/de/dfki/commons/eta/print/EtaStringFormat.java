package de.dfki.commons.eta.print;

import de.dfki.commons.date.DateUtil;
import de.dfki.commons.eta.Eta;
import de.dfki.commons.string.StringUtil;
import de.dfki.commons.util.DurationFormat;

public class EtaStringFormat implements EtaFormat {
	
	// progress bar: {30b}

	private String formatString;

	/**
	 * Printing eta infos in any format using a format string.
	 * 
	 * "\rCourier: {i} Elapsed: {ell:s} ... Eta: {eta:s} ({i}/{n})" 
	 * 		leads to "Courier: 2 Elapsed: 6s ... Eta: 8s (2/5)"
	 * "\rCourier: {i} Start: {t0} ... ETA: {tn}" 
	 * 		leads to "Courier: 2 Start: 12:03 ... ETA: 12:10"
	 * "{3p}% | start: {t0} ...{t}... ETA: {tn}" 
	 * 		leads to "33% | start: 12:03 ...12:06... ETA: 12:10"
	 * "Count: {6i}/{n}" 
	 * 		leads to "Count:      3/8"
	 * 
	 * Format chars:
	 * '{' starts the format definition until first '}' char. This parts starts
	 *          with an optional number for the value length. 
	 * {5i} i counter. counter lenght is set to 5 digits
	 * {7I} I counter on reverse - missing segments
	 * {7n} number of segments
	 * {3p} p: percent of segments so far
	 * {3P} P: percent of segments remaining
	 * {t0} t0: start time
	 * {tn} tn: est. end time
	 * {t} t: now
	 * {35ell:s} ell: ellapsed time. Without subsequent format a rounded duration
	 *           string is added. Length is 35
	 *           Subsequent fixt length output of time values: s, ms, min
	 *           {ell:s} seconds
	 *           {ell:ms} milliseconds
	 *           {ell:m}, {ell:min} minutes
	 * {5eta:s} eta: estimated remaining duration time
	 *          Subsequent fixt length output of time values: s, ms, min
	 *          {eta:s} seconds
	 *          {eta:ms} milliseconds
	 *          {eta:m}, {eta:min} minutes
	 * {30b} b: progress bar, followed by optional flags of {@link AsciiProgressBar}
	 *          (default "[%]"). Length defaults to 20 if not greater than 1
	 * 
	 * @param formatString
	 */
	public EtaStringFormat(final String formatString) {
		this.formatString = formatString;
	}
	
	@Override
	public String format(final Eta eta) {
		// Passes the private part formatter below to StringUtil.format as its callback.
		return StringUtil.format(this::format, formatString, eta);
	}
	
	/**
	 * Parses one brace part. Optional leading digits give the field width, which defaults to 1 and
	 * so pads nothing; then comes the format character. An empty part or one with only digits
	 * throws.
	 */
	private String format(String formatPart, final Eta eta) {
		if (formatPart.isEmpty()) {
			throw new RuntimeException("bad formatString: empty part \"{}\", missing format char: " + formatString);
		}
		int number = 1;
		int i;
		for (i = 0; i < formatPart.length(); ++i) {
			char ch = formatPart.charAt(i);
			if (ch < '0' || ch > '9') {
				break;
			}
		}
		// Example: "30b" gives number 30 and part "b"; "6ell:s" gives 6 and "ell:s".
		if (i > 0) {
			final String numStr = formatPart.substring(0, i);
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			number = Integer.parseInt(numStr);
			formatPart = formatPart.substring(i);
		}
		if (formatPart.isEmpty()) {
			throw new RuntimeException("bad formatString: missing format character in \"{}\": " + formatString);
		}
		char ch = formatPart.charAt(0);
		if (ch == 'i') {
			return formatDecimal(eta.getSegment(), number);
		} else if (ch == 'I') {
			return formatDecimal(eta.getMissingSegments(), number);
		} else if (ch == 'n') {
			return formatDecimal(eta.getResolution(), number);
		} else if (ch == 'p') {
			// Truncated: 2 of 3 gives 66. P is 100 minus the same value, so p and P always add up
			// to 100.
			final int percent = (int)(100.0 * eta.getSegment() / eta.getResolution());
			return formatDecimal(percent, number);
		} else if (ch == 'P') {
			final int percent = 100 - (int)(100.0 * eta.getSegment() / eta.getResolution());
			return formatDecimal(percent, number);
		} else if (ch == 't') {
			long time = 0;
			// A bare "{t}" means now; after 't', only '0' (start) and 'n' (end) are accepted as
			// the second character.
			if (formatPart.length() < 2) {
				// now
				time = System.currentTimeMillis();
			} else {
				char tt = formatPart.charAt(1);
				if (tt == '0') {
					time = eta.getStartTime();
				} else if (tt == 'n') {
					time = eta.getEndTime();
				} else {
					throw new RuntimeException("bad formatString: unknown time specifier '" + tt + "' in " + formatString);
				}
			}
			final String timeString = DateUtil.millisToYYYYMMDD_HHMMSS_smart(time);
			return formatString(timeString, number);
		} else if (ch == 'e') {
			// ell, eta
			if (formatPart.length() < 3) {
				throw new RuntimeException("bad formatString: missing time specifier after \"{...t\" (eg \"{tn}\"=est. end time): " + formatString);
			}
			long duration = 0;
			String tt = formatPart.substring(0, 3);
			if (tt.equals("ell")) {
				duration = (long) eta.getDuration();
			} else if (tt.equals("eta")) {
				duration = eta.getMissingMillis();
			} else {
				throw new RuntimeException("bad formatString: unknown time specifier '" + tt + "' in " + formatString);
			}
			String form = "";
			String timeString = null;
			if (formatPart.length() > 3) {
				form = formatPart.substring(3);
				// One space or colon may come before the unit, so "ell:s" and "ell s" mean the
				// same.
				if (form.charAt(0) == ' ' || form.charAt(0) == ':') {
					form = form.substring(1);
				}
			}
			// With no unit, the value is first rounded by durationRoundedSmart.
			if (form.isEmpty()) {
				duration = durationRoundedSmart(duration);
				timeString = DurationFormat.formatMillis(duration);
			} else if (form.equals("ms")) {
				timeString = Long.toString(duration) + "ms";
			} else if (form.equals("s")) {
				// Rounds half up to whole units: 2500 ms gives "3s", and 89999 ms gives "1m" with
				// "m".
				duration = Math.round(duration / 1000.);
				timeString = Long.toString(duration) + "s";
			} else if (form.equals("m") || form.equals("min")) {
				duration = Math.round(duration / 60000.);
				timeString = Long.toString(duration) + "m";
			} else {
				throw new RuntimeException("bad formatString: unknown duration format specifier \"" + form + "\" in " + formatString);
			}
			return formatString(timeString, number);
		} else if (ch == 'b') {
			String flags = formatPart.substring(1);
			if (flags.isEmpty()) {
				flags = "[%]";
			}
			// A width of 0 or 1, which includes no number given, means a 20-character bar; the
			// flags default to "[%]".
			if (number <= 1) {
				number = 20;
			}
			return AsciiProgressBar.print(eta.getSegment(), eta.getResolution(), number, flags);
		} else {
			throw new RuntimeException("bad formatString: unknown format character '" + ch + "' in " + formatString);
		}
	}
	
	/**
	 * Rounds half up to whole seconds up to one minute and to whole minutes above it. Example:
	 * 1499 gives 1000, 61000 gives 60000, 90000 gives 120000.
	 */
	private long durationRoundedSmart(long millis) {
		// round duration to seconds or minutes
		// up to 60s: round to seconds, >60s: round to minutes
		final long SEC = 1000L;
		final long MIN = 60_000L;
		if (millis > MIN)
			millis = MIN * ((millis+MIN/2) / MIN);
		else
			millis = SEC * ((millis+SEC/2) / SEC);
		return millis;
	}
	
	private String formatDecimal(final int value, final int space) {
		// The width is a minimum; wider values are printed in full.
		return String.format("%" + space + "d", value);
	}

	private String formatString(final String value, final int space) {
		return String.format("%" + space + "s", value);
	}
	
	public static void main(final String[] args) {
		final Eta eta = Eta.newInstance(60)
				.setFormat("hallo {4i}/{n} = {3p}% | start: {t0} ...{t}... ETA: {tn} | ellapsed: {6ell:s} ... eta: {6eta:s} | {30b}")
				.printEveryXSecondsOrSamples(2, 10, System.out::println);
		try { Thread.sleep(1000); } catch (InterruptedException e) {}
		for (int i=0; i<20; ++i) {
			try { Thread.sleep(100); } catch (InterruptedException e) {}
			eta.sample();
		}
		for (int i=0; i<20; ++i) {
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			eta.sample();
		}
		for (int i=0; i<20; ++i) {
			try { Thread.sleep(50); } catch (InterruptedException e) {}
			eta.sample();
		}
	}

}
