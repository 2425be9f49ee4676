package de.dfki.commons.eta.print;

/**
 * Helper class for generating ascii progress bars.
 * 
 * A summary e.g. the work is done or not, may be added to one progress bar line.
 * 
 *
 */
public class AsciiProgressBar {

	/**
	 * Prints a progress bar of the given length. Default options: "[%]"
	 * 
	 * @param nrChars - the length of the bar. A border is part of the length.
	 */
	public static String print(final int current, final int max, int nrChars) {
		return print(current, max, nrChars, "[%]");
	}

	/**
	 * Prints a progress bar of the given length. 
	 * 
	 * @param nrChars - the length of the bar. A border is part of the length.
	 * @param flags - add border "[" or "[]" and/or a fraction "/" or a 
	 *                  persentage value "%" to the progress bar.
	 */
	public static String print(final int current, final int max, int nrChars, String flags) {
		// A negative length falls back to 20 and anything under 4 is raised to 4, before the
		// border takes two characters.
		if (flags == null) {
			flags = "";
		}
		if (nrChars < 0) {
			nrChars = 20;
		}
		if (nrChars < 4) {
			nrChars = 4;
		}
		final StringBuilder sb = new StringBuilder();
		final boolean border = flags.indexOf('[') >= 0 || flags.indexOf('[') >= 0;
		if (border) {
			nrChars -= 2;
			sb.append("[");
		}
		// Integer percent, truncated: 42 of 60 gives 70 and 59 of 60 gives 98, so only current ==
		// max reaches 100.
		final int percent = 100 * current / max;
		String middle = ""; // empty string; else " 100% " or " 47/279 "
		if (flags.indexOf('%') >= 0) {
			middle = " " + String.format("%d", percent) + "% ";
		} else if (flags.indexOf('/') >= 0) {
			middle = " " + String.format("%d", current) + "/" + String.format("%d", max) + " ";
		}
		// The bar widens to fit the label, so the result can be longer than nrChars.
		if (nrChars < middle.length()) {
			nrChars = middle.length();
		}
		for (int i = 0; i < nrChars; ++i) {
			// The label is centred and shown only below 100%, so a finished bar is all '#'.
			// Skipping the label's length keeps the width. Example: print(42, 60, 10) gives "[#
			// 70%   ]".
			if (percent < 100 && !middle.isEmpty() && i == (nrChars - middle.length()) / 2) {
				sb.append(middle);
				i += middle.length() - 1;
			} else if (i < (percent * (nrChars / 100.0))) {
				sb.append("#");
			} else {
				sb.append(" ");
			}
		}
		if (border) {
			sb.append("]");
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		// 0123456789
		System.out.println(print(45, 60, 9));
		System.out.println(print(59, 60, 9));
		System.out.println(print(60, 60, 9));
		System.out.println();

		// default: "[%]"
		// 0   5    10   15   20   25
		// |    |    |    |    |    |
		System.out.println(print(42, 60, 5));
		System.out.println(print(42, 60, 10));
		System.out.println(print(42, 60, 15));
		System.out.println(print(42, 60, 20));
		System.out.println(print(42, 60, 25));
		System.out.println(print(42, 60, 30));
	}
}
