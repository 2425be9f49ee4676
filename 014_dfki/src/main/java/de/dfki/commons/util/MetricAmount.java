/*
 * Converts between plain integers and short texts with a metric prefix from k (10^3) to E (10^18).
 * parse mirrors DurationFormat.parseToMillis: it reads a number and a one-letter prefix, then
 * recurses on the rest. format picks the prefix from the number's base-10 logarithm. pow10 and
 * round supply the powers of ten and the rounding.
 */
package de.dfki.commons.util;

public class MetricAmount {
	/**
	 * A missing prefix returns the signed number itself ("42" gives 42), and a missing number
	 * counts as 1 ("k" gives 1000). Prefixes are matched case-insensitively, so "2M" and "2m" both
	 * give 2000000.
	 */
	public static Long parse(String amountString) {
		String s = amountString;
		if ((s == null) || s.trim().isEmpty()) {
			return 0L;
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
			if (((ch >= '0') && (ch <= '9')) || (ch == ' ')) {
				break;
			}
		}

		if (i <= 0) {
			return sign * number;
		}

		long amount = 0;

		String type = s.substring(0, i).toLowerCase();
		s = s.substring(i).trim();

		// Any prefix longer than one character, such as "ki", makes pow10 throw.
		amount = number * pow10(type);

		// rest of string?
		if (!s.isEmpty()) {
			amount += parse(s);
		}

		amount *= sign;
		return amount;
	}

	/**
	 * The index of a prefix char plus one, times three, is its exponent: 'k' at index 0 gives
	 * 10^3, 'E' at index 5 gives 10^18.
	 */
	private static String POW_CHARS = "kMGTPE";
	private static String POW_CHARS_TOLOWER = POW_CHARS.toLowerCase();

	public static String format(long value) {
		return format(value, 0);
	}

	/**
	 * formats a large number to digits+metricPrefix, like 9999950 => 10M
	 */
	public static String format(long value, int fracDigits) {
		// Negative values are all below 1000 too, so they are printed as plain digits.
		if (value < 1000) {
			return Long.toString(value);
		}

		double log10 = Math.log10(value);
		// The cast applies to log10 before the division, so 3444 (log10 about 3.54) gives 3 / 3 =
		// 1 and pow = 1000.
		int i = (int) log10 / 3;
		long pow = pow10(i * 3);

		double frac = ((double) value) / pow;
		double f = pow10(fracDigits);
		// Example format(3444, 1): frac 3.444 times 10 rounds to 34, then 3.4, printed as "3.4k".
		// String.format uses the default locale's decimal separator.
		frac = Math.round(frac * f) / f;
		// Rounding can carry a value up to exactly 1000 of the current prefix. For example 999950
		// with 0 fraction digits gives 999.95, which rounds to 1000, becomes 1, and then "1M".
		if (frac >= 1000) {
			i++;
			frac -= 999;
		}

		String formatString = "%." + fracDigits + "f";
		String numString = String.format(formatString, frac);
		if (i > 0) {
			char powChar = POW_CHARS.charAt(i - 1);
			numString += powChar;
		}
		return numString;
	}

	/**
	 * Negative fracDigits round to tens, hundreds and so on: round(12345.6789, -2) divides by 100,
	 * rounds 123.456789 to 123 and gives 12300.
	 */
	public static double round(double value, int fracDigits) {
		if (fracDigits >= 0) {
			double f = pow10(fracDigits);
			return Math.round(value * f) / f;
		} else {
			double f = pow10(-fracDigits);
			return Math.round(value / f) * f;
		}
	}

	/**
	 * Returns 1 for any exponent of zero or less; exponents above 18 exceed the long range.
	 */
	public static long pow10(long exp) {
		long value = 1;
		for (int i = 0; i < exp; i++) {
			value *= 10;
		}
		return value;
	}

	public static long pow10(CharSequence metricPrefix) {
		if (metricPrefix.length() == 0)
			throw new RuntimeException("empty metric prefix");
		if (metricPrefix.length() > 1)
			throw new RuntimeException("multi-character not supported");
		char ch = metricPrefix.charAt(0);
		ch = Character.toLowerCase(ch);
		int i = POW_CHARS_TOLOWER.indexOf(ch);
		if (i < 0) {
			throw new RuntimeException("unknown metric prefix: " + metricPrefix);
		}
		int exp = (i + 1) * 3;
		return pow10(exp);
	}

	public static void main(String[] args) {
		System.out.println(parse("1k"));
		System.out.println(parse("2M"));
		System.out.println(parse("3G"));
		System.out.println(parse("4T"));
		System.out.println();

		System.out.println(format(3444, 1));
		System.out.println(format(3950, 1));
		System.out.println(format(950, 1));
		System.out.println(format(999950, 0));
		System.out.println(format(999950, 1));
		System.out.println(format(999950, 2));
		System.out.println(format(999950, 3));
		System.out.println();

		System.out.println(round(12345.6789, 0));
		System.out.println(round(12345.6789, 2));
		System.out.println(round(12345.6789, 4));
		System.out.println(round(12345.6789, 5));
		System.out.println(round(12345.6789, -2));
		System.out.println(round(12345.6789, -4));
		System.out.println(round(12345.6789, -5));
		System.out.println(round(50000, -5));
	}
}
