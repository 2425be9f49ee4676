/*
 * Turns a duration in any TimeUnit into a short text of one or two units, and parses texts like
 * "1h 30m" back into milliseconds. format walks UNITS from days down to nanoseconds and prints the
 * first unit with a non-zero count. When that count is below 10 it may add the next smaller unit,
 * but only if that part reaches the matching LIMITS entry. parseToMillis reads one number and unit
 * word, then recurses on the rest of the string and sums the results.
 */
package de.dfki.commons.util;

import de.dfki.commons.dt.Dt;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class DurationFormat {

	private static final int BREAKOFF = 10;

	private static final TimeUnit[] UNITS = new TimeUnit[] { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES,
			TimeUnit.SECONDS, TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS, };

	private static final TimeUnit SMALLEST = TimeUnit.NANOSECONDS;

	/**
	 * LIMITS[i] is one tenth of how many UNITS[i+1] fit in one UNITS[i]. Below this, the secondary
	 * part is left out: 6 for hours after days, and for minutes or seconds.
	 */
	private static final long[] LIMITS = new long[] { //
			TimeUnit.HOURS.convert(1, TimeUnit.DAYS) / BREAKOFF, //
			TimeUnit.MINUTES.convert(1, TimeUnit.HOURS) / BREAKOFF, //
			TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES) / BREAKOFF, //
			TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS) / BREAKOFF, //
			TimeUnit.MICROSECONDS.convert(1, TimeUnit.MILLISECONDS) / BREAKOFF, //
			TimeUnit.NANOSECONDS.convert(1, TimeUnit.MICROSECONDS) / BREAKOFF //
	};

	private static final String[] ABBREVIATIONS = new String[] { "d", "h", "m", "s", "ms", "\u00b5s", "ns" };

	/**
	 * Example, format(90, SECONDS): days and hours convert to 0 and are skipped; minutes gives 1,
	 * t drops to 30, "1m" is written, and since 30 >= LIMITS[2] = 6 the result is "1m 30s".
	 * format(3601, SECONDS) gives "1h", because its 0 minutes are below 6.
	 */
	public static String format(long t, TimeUnit unit) {
		if (t == 0) {
			return "0";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < UNITS.length; i++) {
			TimeUnit mainUnit = UNITS[i];
			long main = mainUnit.convert(t, unit);
			if (main == 0) {
				continue;
			}
			// Subtracts the whole-unit part, so the secondary unit sees only the remainder.
			// TimeUnit.convert truncates, which drops the fractions.
			t -= unit.convert(main, mainUnit);
			builder.append(main).append(ABBREVIATIONS[i]);

			// At most two units are ever printed. A main count of 10 or more, or nanoseconds as
			// the main unit, stops after one.
			if ((main < 10) && !isSmallest(mainUnit)) {
				TimeUnit secondaryUnit = UNITS[i + 1];
				long secondary = secondaryUnit.convert(t, unit);
				if (secondary >= LIMITS[i]) {
					builder.append(" ").append(secondary).append(ABBREVIATIONS[i + 1]);
				}
			}
			break;
		}
		return builder.toString();
	}

	public static String format(Duration d) {
		// Sub-millisecond precision of the Duration is lost here.
		return format(d.toMillis(), TimeUnit.MILLISECONDS);
	}

	public static String formatDt(Dt dt) {
		return formatMillis(dt.millis());
	}

	public static String formatSeconds(long t) {
		return format(t, TimeUnit.SECONDS);
	}

	public static String formatMillis(long t) {
		return format(t, TimeUnit.MILLISECONDS);
	}

	public static String formatNanos(long t) {
		return format(t, TimeUnit.NANOSECONDS);
	}

	private static boolean isSmallest(TimeUnit u) {
		return (u == SMALLEST);
	}

	/**
	 * A null or blank input yields 0. A single leading '+' and then '-' are stripped, and the sign
	 * multiplies the sum including the recursively parsed rest. So "-59 minutes 59 seconds" gives
	 * -(3540000 + 59000) = -3599000, while in "-1d -1h" the inner minus applies within the
	 * recursion.
	 */
	public static long parseToMillis(String durationAsString) {
		String s = durationAsString;
		if ((s == null) || s.trim().isEmpty()) {
			return 0;
		}
		s = s.trim();

		long sign = 1;
		if (s.charAt(0) == '+') {
			s = s.substring(1);
		}
		if (s.charAt(0) == '-') {
			sign = -1;
			s = s.substring(1);
		}

		// With no digits before the unit the count defaults to 1, so "d" yields 86400000.
		long number = 1;
		int i;

		// number part

		for (i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch < '0') || (ch > '9')) {
				break;
			}
		}

		if (i > 0) {
			String numStr = s.substring(0, i);
			number = Long.parseLong(numStr);
			s = s.substring(i).trim();
		}

		// type part

		for (i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// The unit word ends at a digit or a space, which lets "1d300ms" split into "d" and
			// the rest "300ms".
			if (((ch >= '0') && (ch <= '9')) || (ch == ' ')) {
				break;
			}
		}

		if (i <= 0) {
			throw new RuntimeException("missing duration type: " + durationAsString);
		}

		long millis = 0;

		String type = s.substring(0, i).toLowerCase();
		s = s.substring(i).trim();

		// "ms" is tested before the "m"/"min" branch, so it is not read as minutes. Any word
		// starting with sec, min, hour or day is accepted, for example "minutes".
		if (type.equalsIgnoreCase("ms")) {
			millis = number;
		} else if (type.equals("s") || type.startsWith("sec")) {
			millis = number * 1000;
		} else if (type.equals("m") || type.startsWith("min")) {
			millis = number * 60 * 1000;
		} else if (type.equals("h") || type.startsWith("hour")) {
			millis = number * 60 * 60 * 1000;
		} else if (type.equals("d") || type.startsWith("day")) {
			millis = number * 24 * 60 * 60 * 1000;
		} else {
			throw new RuntimeException("unknown duration type: " + durationAsString);
		}

		// rest of string?
		if (!s.isEmpty()) {
			// Example "1h 30m": this call gives 3600000 for "h", the recursion returns 1800000 for
			// "30m", and the sum is 5400000.
			millis += parseToMillis(s);
		}

		millis *= sign;
		return millis;
	}

	public static Long tryParseToMillis(String durationAsString) {
		try {
			return parseToMillis(durationAsString);
		} catch (Throwable e) {
			return null;
		}
	}

	public static void main(String[] args) {
		System.out.println(parseToMillis(""));
		System.out.println(parseToMillis("1 s"));
		System.out.println(parseToMillis("d"));
		System.out.println(parseToMillis("-10 min"));
		System.out.println(parseToMillis("1d300ms"));
		System.out.println(parseToMillis("1h 30m"));
		System.out.println(parseToMillis("59m59s"));
		System.out.println(parseToMillis("-59 minutes 59 seconds"));
		System.out.println(parseToMillis("-1d -1h -1m"));
	}
}
